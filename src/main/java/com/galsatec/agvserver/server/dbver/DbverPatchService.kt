/*
 * Brings the database schema up to date at startup by running a fixed list of patch runners once
 * each and recording every applied runner in the sys_db_ver table. The work runs as a chain of
 * event handlers. First it loads table, column and index metadata into a cache, then it makes sure
 * the version table exists, then it loads the ids of applied patches. Last, it runs each runner
 * whose id is not yet recorded and whose database list matches the configured type, saving the id
 * after each one. Each step raises the event whose name starts the next handler's name, so a step
 * that fails before its raise halts the chain. The table cache is handed to every runner, and
 * completed() reports when the chain has finished.
 */
package com.galsatec.agvserver.server.dbver

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.dbver.runners.V221108a_CreateTable_AgvAlertLog
import com.galsatec.agvserver.server.dbver.runners.V221111a_AddColumn_AgvAlertLog_errmsg
import com.galsatec.agvserver.server.dbver.runners.V221114a_AddColumn_AgvErrorCode_sender
import com.galsatec.agvserver.server.dbver.runners.V221122a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V221129a_AddColumn_IOSwapBox_boxspec
import com.galsatec.agvserver.server.dbver.runners.V221201a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V221203a_AddColumn_TaskQueue_versionno
import com.galsatec.agvserver.server.dbver.runners.V221210a_AddColumn_MapScene_versionno
import com.galsatec.agvserver.server.dbver.runners.V221212a_AddColumn_TaskQueue_goals
import com.galsatec.agvserver.server.dbver.runners.V221215a_CreateView_v_ioswap_remark
import com.galsatec.agvserver.server.dbver.runners.V221221a_AddColumn_LesServerInfo_name
import com.galsatec.agvserver.server.dbver.runners.V221230a_AddColumn_MapLocation_radarflag
import com.galsatec.agvserver.server.dbver.runners.V221230b_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V230104a_AddColumn_IOSwapBox_srcalias
import com.galsatec.agvserver.server.dbver.runners.V230104b_AlterView_v_ioswap_remark
import com.galsatec.agvserver.server.dbver.runners.V230202a_AddColumn_TaskQueue_bizflag
import com.galsatec.agvserver.server.dbver.runners.V230206a_CreateTable_SysChips
import com.galsatec.agvserver.server.dbver.runners.V230206b_AddData_PubStatus
import com.galsatec.agvserver.server.dbver.runners.V230206c_AddColumn_TaskQueue_boxcount
import com.galsatec.agvserver.server.dbver.runners.V230213a_UpdateData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V230227a_AddColumn_MapLocation_enable_flag
import com.galsatec.agvserver.server.dbver.runners.V230303a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V230323a_AddColumn_MapScene_autochargingseconds
import com.galsatec.agvserver.server.dbver.runners.V230328a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V230413_AddColumn_MapScene_billflag_parkflag
import com.galsatec.agvserver.server.dbver.runners.V230414_AddColumn_MapScene_charflag
import com.galsatec.agvserver.server.dbver.runners.V230420_AddColumn_ioswapbox_statusflag
import com.galsatec.agvserver.server.dbver.runners.V230509a_ModifyColumn_taskqueue_remark
import com.galsatec.agvserver.server.dbver.runners.V230515a_ModifyView_ioswap_remark
import com.galsatec.agvserver.server.dbver.runners.V230517a_AddColumn_MapScene_safedoorflag
import com.galsatec.agvserver.server.dbver.runners.V230522a_AddColumn_IOSwapBox_srcdepth
import com.galsatec.agvserver.server.dbver.runners.V230525a_AddColumn_MapShelf_depth
import com.galsatec.agvserver.server.dbver.runners.V230526a_AddColumn_MapPoint_update_time
import com.galsatec.agvserver.server.dbver.runners.V230607_AddColumn_MapShelf_downflag
import com.galsatec.agvserver.server.dbver.runners.V230608a_ModifyColumn_SysConfig_v
import com.galsatec.agvserver.server.dbver.runners.V230608b_AddData_AgvManualCode_RaiseAlarm
import com.galsatec.agvserver.server.dbver.runners.V230626a_AddColumn_MapShelf_virtualflag
import com.galsatec.agvserver.server.dbver.runners.V230712a_CreateTable_SafedoorEnableState
import com.galsatec.agvserver.server.dbver.runners.V230718a_AddColumn_TaskCountingCells_boxflag
import com.galsatec.agvserver.server.dbver.runners.V230727a_CreateTable_AutoChargePlan
import com.galsatec.agvserver.server.dbver.runners.V230805a_AddColumn_IOSwapBox_notifyflag
import com.galsatec.agvserver.server.dbver.runners.V230815a_CreateTable_CellIOState
import com.galsatec.agvserver.server.dbver.runners.V230912a_AddColumn_TaskQueue_caller
import com.galsatec.agvserver.server.dbver.runners.V230912b_AddColumn_LesServerInfo_retryseconds
import com.galsatec.agvserver.server.dbver.runners.V230914a_AddColumn_ZoneGroup_cellkey
import com.galsatec.agvserver.server.dbver.runners.V230918a_ModifyColumn_LesServerInfo_remark
import com.galsatec.agvserver.server.dbver.runners.V230918b_CreateTable_UserSceneAcl
import com.galsatec.agvserver.server.dbver.runners.V230919a_CreateTable_TaskGoals
import com.galsatec.agvserver.server.dbver.runners.V230921a_CreateTable_Autogate
import com.galsatec.agvserver.server.dbver.runners.V230922a_AddData_MapLocationModel
import com.galsatec.agvserver.server.dbver.runners.V231011a_AddColumn_TaskCountingCells_scanflag_wmsflag
import com.galsatec.agvserver.server.dbver.runners.V231013a_CreateTable_ProjectBizflag_ProjectCaller
import com.galsatec.agvserver.server.dbver.runners.V231024a_AddData_AgvManualCode_ErrorReset
import com.galsatec.agvserver.server.dbver.runners.V231024b_UpdateData_MapLocation_radarflag
import com.galsatec.agvserver.server.dbver.runners.V231024c_CreateTable_ProjectBoxcheck_ProjectRgscellMapping
import com.galsatec.agvserver.server.dbver.runners.V231027a_CreateTable_ProjectGoals
import com.galsatec.agvserver.server.dbver.runners.V231130_AddColumn_AgvAlertLog_boxcode_wmstaskid
import com.galsatec.agvserver.server.dbver.runners.V231212a_CreateTable_ProjectChatrcsMenu
import com.galsatec.agvserver.server.dbver.runners.V231219a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V231225a_AddColumn_MapPoint_CheckpointAngles
import com.galsatec.agvserver.server.dbver.runners.V240115a_AddColumn_MapPoint_RadarMode
import com.galsatec.agvserver.server.dbver.runners.V240124a_ModifyColumn_SysDbVer_content
import com.galsatec.agvserver.server.dbver.runners.V240124b_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V240201a_AddColumn_MapLocation_rotateflag
import com.galsatec.agvserver.server.dbver.runners.V240226a_CreateTable_ProjectScanmode
import com.galsatec.agvserver.server.dbver.runners.V240226b_ModifyColumn_IOSwapBox_scansrc
import com.galsatec.agvserver.server.dbver.runners.V240302a_AddColumn_TaskQueue_bindtime
import com.galsatec.agvserver.server.dbver.runners.V240302b_AddColumn_IOSwapBox_taketime_freetime
import com.galsatec.agvserver.server.dbver.runners.V240311a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V240311b_AddColumn_TaskQueue_milefrom
import com.galsatec.agvserver.server.dbver.runners.V240321a_AddColumn_OrderPool_cellkey
import com.galsatec.agvserver.server.dbver.runners.V240322a_AddColumn_ZoneGroup_takexyh
import com.galsatec.agvserver.server.dbver.runners.V240412a_AddColumn_MapPoint_heading
import com.galsatec.agvserver.server.dbver.runners.V240417a_ModifyColumn_IOSwapBox_boxcode
import com.galsatec.agvserver.server.dbver.runners.V240428a_CreateTable_ChargingPolesEnabling
import com.galsatec.agvserver.server.dbver.runners.V240510a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V240617a_CreateTable_ProjectArea
import com.galsatec.agvserver.server.dbver.runners.V240618a_AddColumn_AgvErrorCode_showflag
import com.galsatec.agvserver.server.dbver.runners.V240706_CreateTable_AgvBeatLog
import com.galsatec.agvserver.server.dbver.runners.V240805a_AddData_ProjectChatrcsMenu
import com.galsatec.agvserver.server.dbver.runners.V240805b_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V240808a_CreateTable_sys_i18n
import com.galsatec.agvserver.server.dbver.runners.V240820a_AddData_SysI18n
import com.galsatec.agvserver.server.dbver.runners.V240821a_AddColumn_AgvErrorCode_ErrorNameEn
import com.galsatec.agvserver.server.dbver.runners.V240822a_AddData_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V240827a_AddColumn_MapPath_HeadSpeed_BackSpeed
import com.galsatec.agvserver.server.dbver.runners.V240831a_AddColumn_MapPath_CurveFlag
import com.galsatec.agvserver.server.dbver.runners.V240905a_UpdateData_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V240930a_AddColumn_AgvModel_VirtualFlag
import com.galsatec.agvserver.server.dbver.runners.V241101a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V241102a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V241106a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V241123a_AddColumn_MapPath_RadarLength
import com.galsatec.agvserver.server.dbver.runners.V241206a_AddColumn_TaskQueue_orderid
import com.galsatec.agvserver.server.dbver.runners.V241214a_CreateTable_project_cell_to_cell
import com.galsatec.agvserver.server.dbver.runners.V241214b_CreateTable_project_dualdepth
import com.galsatec.agvserver.server.dbver.runners.V250224a_ReplaceView_v_batch_boxlist
import com.galsatec.agvserver.server.dbver.runners.V250224b_ReplaceView_v_ioswap_boxlist
import com.galsatec.agvserver.server.dbver.runners.V250311b_CreateTable_pallet_turn_log
import com.galsatec.agvserver.server.dbver.runners.V250328a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V250401a_AddColumn_i18n_jp
import com.galsatec.agvserver.server.dbver.runners.V250402a_AddData_i18n
import com.galsatec.agvserver.server.dbver.runners.V250407a_AddData_i18n
import com.galsatec.agvserver.server.dbver.runners.V250410b_CreateTable_flux_log
import com.galsatec.agvserver.server.dbver.runners.V250410b_CreateTable_sop_steps
import com.galsatec.agvserver.server.dbver.runners.V250411a_DeleteData_sys_module
import com.galsatec.agvserver.server.dbver.runners.V250415a_AddData_sop
import com.galsatec.agvserver.server.dbver.runners.V250427a_AddData_flux
import com.galsatec.agvserver.server.dbver.runners.V250427a_AddData_sop
import com.galsatec.agvserver.server.dbver.runners.V250429a_AddData_flux
import com.galsatec.agvserver.server.dbver.runners.V250429a_AddData_sop
import com.galsatec.agvserver.server.dbver.runners.V250429b_AddData_sop
import com.galsatec.agvserver.server.dbver.runners.V250512a_AddColumn_AgvRobot_ip
import com.galsatec.agvserver.server.dbver.runners.V250514a_AddColumn_MapScene_fireflag
import com.galsatec.agvserver.server.dbver.runners.V250514b_AddColumn_MapLocation_safeflag
import com.galsatec.agvserver.server.dbver.runners.V250521a_AddColumn_MapPoint_safeflag
import com.galsatec.agvserver.server.dbver.runners.V250627a_AddColumn_MapLocation_checkpoint_flag
import com.galsatec.agvserver.server.dbver.runners.V250701a_AddColumn_ProjectBoxcheck_checkflag
import com.galsatec.agvserver.server.dbver.runners.V250708a_AddColumn_SopSteps_stepType
import com.galsatec.agvserver.server.dbver.runners.V250717a_AddColumn_AgvRobot_robotNo
import com.galsatec.agvserver.server.dbver.runners.V250718a_AddColumn_IOSwapBox_createtime
import com.galsatec.agvserver.server.dbver.runners.V250814a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V250903a_AddIndex_ProjectScanmode
import com.galsatec.agvserver.server.dbver.runners.V250915a_CreateTable_rule_editor
import com.galsatec.agvserver.server.dbver.runners.V250915b_AddData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V250917a_updateData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V250918a_AddColumn_MapLocation_navigationFlag
import com.galsatec.agvserver.server.dbver.runners.V250919a_CreateTable_stock
import com.galsatec.agvserver.server.dbver.runners.V250929a_updateData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V250929b_AddData_sop
import com.galsatec.agvserver.server.dbver.runners.V251010a_updateData_agvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V251029a_updateData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V251029b_AddData_sop
import com.galsatec.agvserver.server.dbver.runners.V251030a_updateData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V251204a_CreateTable_scene_verify
import com.galsatec.agvserver.server.dbver.runners.V251204b_CreateTable_scene_verify_log
import com.galsatec.agvserver.server.dbver.runners.V251218a_updateData_sopStep
import com.galsatec.agvserver.server.dbver.runners.V251219a_updateData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V251231a_AddColumn_AgvModel_maxLayer
import com.galsatec.agvserver.server.dbver.runners.V260105a_AddColumn_projectArea
import com.galsatec.agvserver.server.dbver.runners.V260105b_updateData_rule67Editor
import com.galsatec.agvserver.server.dbver.runners.V260126a_AddColumn_projectArea
import com.galsatec.agvserver.server.dbver.runners.V260127a_updateData_ruleEditor
import com.galsatec.agvserver.server.dbver.runners.V260127b_updateData_ruleEditor_rule105
import com.galsatec.agvserver.server.dbver.runners.V260206a_AddColumn_mapLocation
import com.galsatec.agvserver.server.dbver.runners.V260206b_insertData_sopStep
import com.galsatec.agvserver.server.dbver.runners.V260310a_updateData_ruleEditor_rule89
import com.galsatec.agvserver.server.dbver.runners.V260311a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V260330a_AddData_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V260331a_updateData_ruleEditor_rule68
import com.galsatec.agvserver.server.dbver.runners.V260402a_UpdateData_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V260507a_updateData_ruleEditor_rule24_46_47
import com.galsatec.agvserver.server.dbver.runners.V260507b_insertData_sopStep
import com.galsatec.agvserver.server.dbver.runners.V260507c_AddColumn_projectBoxcheck
import com.galsatec.agvserver.server.dbver.runners.V260511a_AddData_PubStatus_boxStatus
import com.galsatec.agvserver.server.dbver.runners.V260513a_updateData_ruleEditor_rule25
import com.galsatec.agvserver.server.dbver.runners.V260513b_updateData_ruleEditor_rule104_107
import com.galsatec.agvserver.server.dbver.runners.V260519a_AddColumn_AgvModel_vda
import com.galsatec.agvserver.server.dbver.runners.V260519b_updateData_ruleEditor_rule77
import com.galsatec.agvserver.server.dbver.runners.V260519c_AddColumn_allowedVehicleTypes
import com.galsatec.agvserver.server.dbver.runners.V260519d_RemoveAgvRobotVdaColumns
import com.galsatec.agvserver.server.dbver.runners.V260519e_AddColumn_AgvModel_chasRadius
import com.galsatec.agvserver.server.dbver.runners.V260520a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V260602a_updateData_ruleEditor_rule73
import com.galsatec.agvserver.server.dbver.runners.V260604a_AddColumn_TaskTransfer_CheckFlag
import com.galsatec.agvserver.server.dbver.runners.V260604a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V260609a_AddColumn_MapLocation_AliasName
import com.galsatec.agvserver.server.dbver.runners.V260610a_AddColumn_TaskTransfer_ShelfCode
import com.galsatec.agvserver.server.dbver.runners.V260610a_updateData_ruleEditor_rule73
import com.galsatec.agvserver.server.dbver.runners.V260610b_AddColumn_MapPath_HeadShelfDirection
import com.galsatec.agvserver.server.dbver.runners.V260611a_AddColumn_TaskTransfer_WmsTaskId
import com.galsatec.agvserver.server.dbver.runners.V260611b_Update_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V260612a_AddColumn_SysI18n_page
import com.galsatec.agvserver.server.dbver.runners.V260612a_CreateTable_AgvChargeProfile
import com.galsatec.agvserver.server.dbver.runners.V260615a_ModifyColumn_MapLocation_locationName
import com.galsatec.agvserver.server.dbver.runners.V260623a_AlterTable_TaskQueue_AddIndex
import com.galsatec.agvserver.server.dbver.runners.V260629a_CreateTable_AgvChargeAudit
import com.galsatec.agvserver.server.dbver.runners.V260629b_updateData_ruleEditor_rule109
import com.galsatec.agvserver.server.dbver.runners.V260709a_AddColumn_AgvRobot_maintenanceFlag
import com.galsatec.agvserver.server.dbver.runners.V260709b_AddData_i18n_maintenance
import com.galsatec.agvserver.server.dbver.runners.V260710a_updateData_ruleEditor_rule85
import com.galsatec.agvserver.server.dbver.runners.V260710b_updateData_ruleEditor_rule73
import com.galsatec.agvserver.server.dbver.runners.V260710c_updateData_ruleEditor_rule40
import com.galsatec.agvserver.server.dbver.runners.V260715a_AddColumn_AgvRobot_maintenanceAutoAssist
import com.galsatec.agvserver.server.dbver.runners.V260715a_AddColumn_TaskQueue_jsonext
import com.galsatec.agvserver.server.dbver.runners.V260715a_updateData_ruleEditor_rule110
import com.galsatec.agvserver.server.dbver.runners.V260715b_AddColumn_TaskTransfer_src_scene_id
import com.galsatec.agvserver.server.dbver.runners.V260715b_AddData_errorCode_i18n_rule110
import com.galsatec.agvserver.server.dbver.runners.V260715c_AddData_i18n_maintenance_tier
import com.galsatec.agvserver.server.dbver.runners.V260716a_Update_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V260716a_updateData_ruleEditor_rule110_miss
import com.galsatec.agvserver.server.dbver.runners.V260717a_insertData_sopStep_autogate
import com.galsatec.agvserver.server.dbver.runners.V260717b_AddData_i18n_autogate
import com.galsatec.agvserver.server.dbver.runners.V260717c_AddColumn_MapPoint_allowedVehicleTypes
import com.galsatec.agvserver.server.dbver.runners.V260720a_updateData_ruleEditor_rule111
import com.galsatec.agvserver.server.dbver.runners.V260720b_AddData_i18n_rule111
import com.galsatec.agvserver.server.dbver.runners.V260721a_updateData_ruleEditor_rule105
import com.galsatec.agvserver.server.dbver.runners.V260721b_updateData_ruleEditor_rule113
import com.galsatec.agvserver.server.dbver.runners.V260721c_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V260729b_updateData_ruleEditor_rule75
import com.galsatec.agvserver.server.dbver.runners.V260730a_AddData_i18n_rule74
import com.galsatec.agvserver.server.dbver.runners.V260730b_AddData_i18n_error_code
import com.galsatec.agvserver.server.dbver.runners.V260730c_AlterTable_flux_log_iot_dashboard
import com.galsatec.agvserver.server.dbver.runners.V260730d_AddData_i18n_charge_audit
import com.galsatec.agvserver.server.dbver.runners.V260731a_AddData_i18n_nav_config
import com.galsatec.agvserver.server.dbver.runners.V260811a_updateData_ruleEditor_rule98
import com.galsatec.agvserver.server.dbver.runners.V260817a_AddData_AgvManualCode
import com.galsatec.agvserver.server.dbver.runners.V260824a_updateData_ruleEditor_rule66
import com.galsatec.agvserver.server.dbver.runners.V260825a_AddData_AgvErrorCode
import com.galsatec.agvserver.server.dbver.runners.V260825a_CreateTable_LiftPoint
import com.galsatec.agvserver.server.dbver.runners.V260826a_AddData_errorCode_60828
import com.galsatec.agvserver.server.dbver.runners.V260826b_AddData_i18n_to_rgs
import com.galsatec.agvserver.server.dbver.runners.V260826c_insertData_sopStep_iboxv2
import com.galsatec.agvserver.server.dbver.runners.V260827a_AddColumn_TaskQueue_dstSceneId
import com.galsatec.agvserver.server.dbver.runners.V260827b_AddData_i18n_project_tools_double_deep
import com.galsatec.agvserver.server.dbver.runners.V260827c_AddData_i18n_lift_point
import com.galsatec.agvserver.server.dbver.runners.V260828a_CreateTable_AgvFaultRelocateLog
import com.galsatec.agvserver.server.dbver.runners.V260902a_updateData_ruleEditor_rule69
import com.galsatec.agvserver.server.dbver.runners.V260902b_updateData_ruleEditor_rule112
import com.galsatec.agvserver.server.dbver.runners.V260903a_updateData_ruleEditor_rule114
import com.galsatec.agvserver.server.dbver.runners.V260907a_AddData_i18n_cad_import
import com.galsatec.agvserver.server.dbver.runners.V260907b_updateData_ruleEditor_rule103
import com.galsatec.agvserver.server.dbver.runners.V260907c_CreateTable_HaClusterLog
import com.galsatec.agvserver.server.dbver.runners.V260907d_updateData_ruleEditor_rule75_dbMultiSelect
import com.galsatec.agvserver.server.dbver.runners.V260908a_updateData_ruleEditor_dbMultiSelect_vehicle
import com.galsatec.agvserver.server.dbver.runners.V260909a_CreateTable_RGSTokenLog
import com.galsatec.agvserver.server.dbver.runners.V260910a_AddData_errorCode_60830
import com.galsatec.agvserver.server.dbver.runners.V260910b_AddData_errorCode_60831
import com.galsatec.agvserver.server.dbver.runners.V260914a_updateData_ruleEditor_rule108
import com.galsatec.agvserver.server.dbver.runners.V260916a_updateData_ruleEditor_rule97
import com.galsatec.agvserver.server.dbver.runners.V260920a_AddData_i18n_cad_import_double_deep
import com.galsatec.agvserver.server.dbver.runners.V260924a_CreateTable_AgvActionLog
import com.galsatec.agvserver.server.dbver.runners.V260924b_CreateTable_SceneSweepLock
import com.galsatec.agvserver.server.dbver.runners.V260928a_CreateTable_PipelineTemplateVersion
import com.galsatec.agvserver.server.dbver.runners.V261006a_updateData_ruleEditor_rule116
import com.galsatec.agvserver.server.dbver.runners.V261006b_AddData_i18n_rule116
import com.galsatec.agvserver.server.dbver.runners.V261007a_updateData_ruleEditor_rule96
import com.galsatec.agvserver.server.dbver.runners.V261009a_updateData_ruleEditor_rule41
import com.galsatec.agvserver.server.dbver.runners.V261014a_updateData_ruleEditor_rule103
import com.galsatec.agvserver.server.dbver.runners.V261015a_updateData_ruleEditor_rule118
import com.galsatec.agvserver.server.dbver.runners.V261021a_AddColumn_AgvModel_vdaTrayRotate
import com.galsatec.agvserver.server.dbver.runners.V261022a_AddData_AgvErrorCodeV2
import com.galsatec.agvserver.server.dbver.runners.V261022b_UpdateData_SysConfig_admintoken
import com.galsatec.agvserver.server.dbver.runners.V261022c_updateData_ruleEditor_rule103_parkableV2
import com.galsatec.agvserver.server.dbver.runners.V261024a_updateData_ruleEditor_rule115
import com.galsatec.agvserver.server.dbver.runners.V261027a_AddColumn_ProjectArea_enableflag
import com.galsatec.agvserver.server.dbver.runners.V261028a_AddData_AgvManualCode_SideMove
import com.galsatec.agvserver.server.dbver.runners.V261029a_AddColumn_MapPath_MoveMode
import com.galsatec.agvserver.server.dbver.runners.V261029b_AddColumn_AgvModel_SideMove
import com.galsatec.agvserver.server.dbver.runners.V261030a_updateData_ruleEditor_rule117
import com.galsatec.agvserver.server.dbver.runners.V261102a_ModifyColumn_LesServerInfo_retryseconds
import com.galsatec.agvserver.server.dbver.runners.V261103a_DeleteData_ruleEditor_rule43
import com.galsatec.agvserver.server.dbver.runners.V261103b_CreateTable_AgvDailyStatus
import com.galsatec.agvserver.server.dbver.runners.V261104a_updateData_ruleEditor_rule79
import com.galsatec.agvserver.server.dbver.runners.V261107a_AddData_AgvErrorCode_90314
import com.galsatec.agvserver.server.dbver.runners.V261107a_UpdateData_AgvManualCode_ProfileNo
import com.galsatec.agvserver.server.dbver.runners.V261107b_updateData_ruleEditor_rule104_profile
import com.galsatec.agvserver.server.dbver.runners.V261109a_AddData_AgvErrorCode_90315
import com.galsatec.agvserver.server.dbver.runners.V261109a_updateData_ruleEditor_rule104_120_profile
import com.galsatec.agvserver.server.dbver.runners.V261109b_AddColumn_MapPath_RadarMode
import com.galsatec.agvserver.server.dbver.runners.V261112a_AddColumn_AgvRobot_AliasName
import com.galsatec.agvserver.server.dbver.runners.V261112a_AddColumn_MapLocation_UnderRackAdjustMode
import com.galsatec.agvserver.server.dbver.runners.V261112b_AddColumn_MapScene_AgvLabelMode
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.magic.SQLHelper
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Singleton holding the pipeline's shared state. completeflag is read by completed(). versionset
 * holds the lowercased ids of applied patches. tables is the metadata cache keyed by lowercased
 * table name. runnerlist holds the patches sorted by simple class name, so the sort, not list
 * position, decides execution order. For example, V260604a_AddColumn_TaskTransfer_CheckFlag is
 * listed before V260602a_updateData_ruleEditor_rule73 but runs after it, and
 * V250410b_CreateTable_flux_log runs before V250410b_CreateTable_sop_steps. The sort compares
 * character codes and is case-sensitive, so among V260715a_ names the AddColumn ones run before
 * the updateData one. listOfNotNull drops the trailing null.
 */
object DbverPatchService : ServiceBase() {
    ////////////////////////////////////////////////////////////////////////////
    const val gCreateTableDbver = """CREATE TABLE IF NOT EXISTS `sys_db_ver` (
  `verid` varchar(100) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT '版本id',
  `content` varchar(4000) COLLATE utf8mb4_unicode_ci NOT NULL COMMENT 'SQL语句',
  `createtime` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
  PRIMARY KEY (`verid`)
) COMMENT='数据库版本记录'"""

    ////////////////////////////////////////////////////////////////////////////
    private val completeflag = AtomicBoolean(false)

    // 数据库补丁缓存
    @Volatile
    private var versionset: MutableSet<String> = mutableSetOf()

    // 数据库表的缓存
    @Volatile
    private var tables = mutableMapOf<String, TableInfo>()

    // 补丁列表, 按类名排序后执行
    private val runnerlist: List<IPatchRunner> = listOfNotNull<IPatchRunner>(
        //////////////////////////////////////////////////////////////// 2022
        V221108a_CreateTable_AgvAlertLog, //1108
        V221111a_AddColumn_AgvAlertLog_errmsg, //1111a
        V221114a_AddColumn_AgvErrorCode_sender, //1114a
        V221122a_AddData_AgvErrorCode, //1122a
        V221129a_AddColumn_IOSwapBox_boxspec, //1129a
        V221201a_AddData_AgvErrorCode, //1201a
        V221203a_AddColumn_TaskQueue_versionno, //1203a
        V221210a_AddColumn_MapScene_versionno, //1210a
        V221212a_AddColumn_TaskQueue_goals, // 1212a
        V221215a_CreateView_v_ioswap_remark, // 1215a v_ioswap_remark
        V221221a_AddColumn_LesServerInfo_name, // 1221a
        V221230a_AddColumn_MapLocation_radarflag, //1230a
        V221230b_AddData_AgvErrorCode, //1230b
        ////////////////////////////////////////////////////////////////// 2023
        V230104a_AddColumn_IOSwapBox_srcalias, //0104a
        V230104b_AlterView_v_ioswap_remark, // 0104b
        V230202a_AddColumn_TaskQueue_bizflag, //0202a
        V230206a_CreateTable_SysChips, //0206a
        V230206b_AddData_PubStatus, //0206b
        V230206c_AddColumn_TaskQueue_boxcount, //0206c
        V230213a_UpdateData_AgvErrorCode, //0213a
        V230227a_AddColumn_MapLocation_enable_flag, //0227
        V230303a_AddData_AgvErrorCode, //0303a
        V230323a_AddColumn_MapScene_autochargingseconds, //0323a
        V230328a_AddData_AgvErrorCode, // 0328a
        V230413_AddColumn_MapScene_billflag_parkflag, // 0413
        V230414_AddColumn_MapScene_charflag, //0414
        V230420_AddColumn_ioswapbox_statusflag, //0420
        V230509a_ModifyColumn_taskqueue_remark, //0509a
        V230515a_ModifyView_ioswap_remark,//0515a
        V230517a_AddColumn_MapScene_safedoorflag, //0517a
        V230522a_AddColumn_IOSwapBox_srcdepth, // 0522a
        V230525a_AddColumn_MapShelf_depth, //0525a
        V230526a_AddColumn_MapPoint_update_time, // 0526a
        V230607_AddColumn_MapShelf_downflag, // 0607
        V230608a_ModifyColumn_SysConfig_v, // 0608a
        V230608b_AddData_AgvManualCode_RaiseAlarm, // 0608b
        V230626a_AddColumn_MapShelf_virtualflag, // 0626a
        V230712a_CreateTable_SafedoorEnableState, // 0712
        V230718a_AddColumn_TaskCountingCells_boxflag, // 0718a
        V230727a_CreateTable_AutoChargePlan, // 0727a
        V230805a_AddColumn_IOSwapBox_notifyflag, // 0805a
        V230815a_CreateTable_CellIOState, // 0815a
        V230912a_AddColumn_TaskQueue_caller, // 0912a
        V230912b_AddColumn_LesServerInfo_retryseconds, // 0912b
        V230914a_AddColumn_ZoneGroup_cellkey, // 0914a
        V230918a_ModifyColumn_LesServerInfo_remark, // 0918a
        V230918b_CreateTable_UserSceneAcl, // 0918b
        V230919a_CreateTable_TaskGoals, // 0919a
        V230921a_CreateTable_Autogate, // 0921a
        V230922a_AddData_MapLocationModel, // 0922a
        V231011a_AddColumn_TaskCountingCells_scanflag_wmsflag, // 1011a
        V231013a_CreateTable_ProjectBizflag_ProjectCaller, // 1013a
        V231024a_AddData_AgvManualCode_ErrorReset, // 1024a
        V231024b_UpdateData_MapLocation_radarflag, // 1024b
        V231024c_CreateTable_ProjectBoxcheck_ProjectRgscellMapping, // 1024c
        V231027a_CreateTable_ProjectGoals, //1027a
        V231130_AddColumn_AgvAlertLog_boxcode_wmstaskid, // 1130
        V231212a_CreateTable_ProjectChatrcsMenu, // 1212a
        V231219a_AddData_AgvErrorCode, // 1219a
        V231225a_AddColumn_MapPoint_CheckpointAngles, // 1225a
        V240115a_AddColumn_MapPoint_RadarMode, // 0115a
        V240124a_ModifyColumn_SysDbVer_content, // 0124a
        V240124b_AddData_AgvErrorCode, // 0124b
        V240201a_AddColumn_MapLocation_rotateflag, // 0201a
        V240226a_CreateTable_ProjectScanmode, // 0226a
        V240226b_ModifyColumn_IOSwapBox_scansrc, // 0226b
        V240302a_AddColumn_TaskQueue_bindtime, //0302a
        V240302b_AddColumn_IOSwapBox_taketime_freetime, //0302b
        V240311a_AddData_AgvErrorCode, // 0311a
        V240311b_AddColumn_TaskQueue_milefrom, // 0311b
        V240321a_AddColumn_OrderPool_cellkey, // 0321
        V240322a_AddColumn_ZoneGroup_takexyh, // 0322
        V240412a_AddColumn_MapPoint_heading, // 0412a
        V240417a_ModifyColumn_IOSwapBox_boxcode, // 0417a
        V240428a_CreateTable_ChargingPolesEnabling, //0428a
        V240510a_AddData_AgvErrorCode, //0510a
        V240617a_CreateTable_ProjectArea, //240617a
        V240618a_AddColumn_AgvErrorCode_showflag, // 240618a
        V240706_CreateTable_AgvBeatLog, // 240706
        V240805a_AddData_ProjectChatrcsMenu, //240805a
        V240805b_AddData_AgvErrorCode, //240805b
        V240808a_CreateTable_sys_i18n, // 240808a
        V240820a_AddData_SysI18n, // 240820a
        V240821a_AddColumn_AgvErrorCode_ErrorNameEn, //240821 code 表新增英文字段
        V240822a_AddData_AgvManualCode, //240822
        V240827a_AddColumn_MapPath_HeadSpeed_BackSpeed, //240827a
        V240831a_AddColumn_MapPath_CurveFlag, //240831a 曲线标志 增加曲线标志字段，区分曲线，直线
        V240905a_UpdateData_AgvManualCode, //240905a
        V240930a_AddColumn_AgvModel_VirtualFlag, // 240930a
        V241101a_AddData_AgvErrorCode, // 241101a
        V241102a_AddData_AgvErrorCode, // 241102a
        V241106a_AddData_AgvErrorCode, //241106a
        V241123a_AddColumn_MapPath_RadarLength, //241123a
        V241206a_AddColumn_TaskQueue_orderid, // 241206a
        V241214a_CreateTable_project_cell_to_cell, // 241214a
        V241214b_CreateTable_project_dualdepth, // 241214b
        V250224a_ReplaceView_v_batch_boxlist, // 250224a
        V250224b_ReplaceView_v_ioswap_boxlist, // 250224b
        V250311b_CreateTable_pallet_turn_log, // 250311b
        V250328a_AddData_AgvErrorCode, //250328a
        V250401a_AddColumn_i18n_jp, //日文本
        V250402a_AddData_i18n(),
        V250407a_AddData_i18n,
        V250410b_CreateTable_sop_steps, //sop创建
        V250411a_DeleteData_sys_module, // 250411
        V250415a_AddData_sop, //sop数据
        V250410b_CreateTable_flux_log, //flux创建
        V250427a_AddData_flux, //flux数据
        V250427a_AddData_sop, //sop数据
        V250429a_AddData_sop, //sop数据
        V250429a_AddData_flux, //flux数据
        V250429a_AddData_sop, //sop数据
        V250429b_AddData_sop, //sop数据
        V250512a_AddColumn_AgvRobot_ip, // 250512a
        V250514a_AddColumn_MapScene_fireflag, //  250514a
        V250514b_AddColumn_MapLocation_safeflag, //  250514b
        V250521a_AddColumn_MapPoint_safeflag, // 250521a
        V250627a_AddColumn_MapLocation_checkpoint_flag, // 250627a
        V250701a_AddColumn_ProjectBoxcheck_checkflag, // 250701a
        V250708a_AddColumn_SopSteps_stepType, //250708a
        V250717a_AddColumn_AgvRobot_robotNo, // 250717a
        V250718a_AddColumn_IOSwapBox_createtime, // 250718a
        V250814a_AddData_AgvErrorCode, // 250814a
        V250903a_AddIndex_ProjectScanmode, //250903a
        V250915a_CreateTable_rule_editor, // 250915a
        V250915b_AddData_ruleEditor, // 250915b
        V250917a_updateData_ruleEditor,
        V250918a_AddColumn_MapLocation_navigationFlag,
        V250919a_CreateTable_stock, // 250919a
        V250929a_updateData_ruleEditor,
        V250929b_AddData_sop, //sop数据
        V251010a_updateData_agvErrorCode,
        V251029a_updateData_ruleEditor,
        V251029b_AddData_sop, //sop数据
        V251030a_updateData_ruleEditor,
        V251204a_CreateTable_scene_verify,
        V251204b_CreateTable_scene_verify_log,
        V251218a_updateData_sopStep,
        V251219a_updateData_ruleEditor,
        V251231a_AddColumn_AgvModel_maxLayer,
        V260105a_AddColumn_projectArea,
        V260105b_updateData_rule67Editor,
        V260126a_AddColumn_projectArea,
        V260127a_updateData_ruleEditor,
        V260127b_updateData_ruleEditor_rule105,
        V260206a_AddColumn_mapLocation,
        V260206b_insertData_sopStep,
        V260310a_updateData_ruleEditor_rule89,
        V260331a_updateData_ruleEditor_rule68,
        V260311a_AddData_AgvErrorCode,
        V260330a_AddData_AgvManualCode,
        V260402a_UpdateData_AgvManualCode,
        V260507a_updateData_ruleEditor_rule24_46_47,
        V260507b_insertData_sopStep,
        V260507c_AddColumn_projectBoxcheck,
        V260511a_AddData_PubStatus_boxStatus,
        V260513a_updateData_ruleEditor_rule25,
        V260513b_updateData_ruleEditor_rule104_107,
        V260519a_AddColumn_AgvModel_vda, // 新增VDA字段
        V260519b_updateData_ruleEditor_rule77,
        V260519c_AddColumn_allowedVehicleTypes,
        V260519d_RemoveAgvRobotVdaColumns,
        V260519e_AddColumn_AgvModel_chasRadius,
        V260520a_AddData_AgvErrorCode,
        V260604a_AddColumn_TaskTransfer_CheckFlag,
        V260602a_updateData_ruleEditor_rule73,
        V260604a_AddData_AgvErrorCode,
        V260609a_AddColumn_MapLocation_AliasName,
        V260610a_AddColumn_TaskTransfer_ShelfCode,
        V260610b_AddColumn_MapPath_HeadShelfDirection,
        V260610a_updateData_ruleEditor_rule73,
        V260611a_AddColumn_TaskTransfer_WmsTaskId,
        V260611b_Update_AgvManualCode,
        V260612a_AddColumn_SysI18n_page,
        V260612a_CreateTable_AgvChargeProfile,
        V260629a_CreateTable_AgvChargeAudit,
        V260629b_updateData_ruleEditor_rule109,
        V260615a_ModifyColumn_MapLocation_locationName,
        V260623a_AlterTable_TaskQueue_AddIndex,
        V260709a_AddColumn_AgvRobot_maintenanceFlag,
        V260709b_AddData_i18n_maintenance,
        V260710a_updateData_ruleEditor_rule85,
        V260710b_updateData_ruleEditor_rule73,
        V260710c_updateData_ruleEditor_rule40,
        V260715a_AddColumn_TaskQueue_jsonext,
        V260715b_AddColumn_TaskTransfer_src_scene_id,
        V260715a_updateData_ruleEditor_rule110,
        V260715b_AddData_errorCode_i18n_rule110,
        V260716a_updateData_ruleEditor_rule110_miss,
        V260715a_AddColumn_AgvRobot_maintenanceAutoAssist,
        V260715c_AddData_i18n_maintenance_tier,
        V260716a_Update_AgvManualCode,
        V260717a_insertData_sopStep_autogate,
        V260717b_AddData_i18n_autogate,
        V260717c_AddColumn_MapPoint_allowedVehicleTypes,
        V260720a_updateData_ruleEditor_rule111,
        V260720b_AddData_i18n_rule111,
        V260721a_updateData_ruleEditor_rule105,
        V260721b_updateData_ruleEditor_rule113,
        V260721c_AddData_AgvErrorCode,
        V260729b_updateData_ruleEditor_rule75,
        V260730a_AddData_i18n_rule74,
        V260730b_AddData_i18n_error_code,
        V260730c_AlterTable_flux_log_iot_dashboard,
        V260730d_AddData_i18n_charge_audit,
        V260731a_AddData_i18n_nav_config,
        V260811a_updateData_ruleEditor_rule98,
        V260817a_AddData_AgvManualCode,
        V260824a_updateData_ruleEditor_rule66,
        V260825a_AddData_AgvErrorCode,
        V260825a_CreateTable_LiftPoint,
        V260826a_AddData_errorCode_60828,
        V260826b_AddData_i18n_to_rgs,
        V260826c_insertData_sopStep_iboxv2,
        V260827a_AddColumn_TaskQueue_dstSceneId,
        V260827b_AddData_i18n_project_tools_double_deep,
        V260827c_AddData_i18n_lift_point,
        V260828a_CreateTable_AgvFaultRelocateLog,
        V260902a_updateData_ruleEditor_rule69,
        V260902b_updateData_ruleEditor_rule112,
        V260903a_updateData_ruleEditor_rule114,
        V260907a_AddData_i18n_cad_import,
        V260907b_updateData_ruleEditor_rule103,
        V260907c_CreateTable_HaClusterLog,
        V260907d_updateData_ruleEditor_rule75_dbMultiSelect,
        V260908a_updateData_ruleEditor_dbMultiSelect_vehicle,
        V260909a_CreateTable_RGSTokenLog,
        V260910a_AddData_errorCode_60830,
        V260910b_AddData_errorCode_60831,
        V260914a_updateData_ruleEditor_rule108,
        V260916a_updateData_ruleEditor_rule97,
        V260920a_AddData_i18n_cad_import_double_deep,
        V260924a_CreateTable_AgvActionLog,
        V260928a_CreateTable_PipelineTemplateVersion,
        V260924b_CreateTable_SceneSweepLock,
        V261006a_updateData_ruleEditor_rule116,
        V261006b_AddData_i18n_rule116,
        V261007a_updateData_ruleEditor_rule96,
        V261009a_updateData_ruleEditor_rule41,
        V261014a_updateData_ruleEditor_rule103,
        V261015a_updateData_ruleEditor_rule118,
        V261021a_AddColumn_AgvModel_vdaTrayRotate,
        V261022a_AddData_AgvErrorCodeV2,
        V261022b_UpdateData_SysConfig_admintoken,
        V261022c_updateData_ruleEditor_rule103_parkableV2,
        V261024a_updateData_ruleEditor_rule115,
        V261027a_AddColumn_ProjectArea_enableflag,
        V261028a_AddData_AgvManualCode_SideMove,
        V261029a_AddColumn_MapPath_MoveMode,
        V261029b_AddColumn_AgvModel_SideMove,
        V261102a_ModifyColumn_LesServerInfo_retryseconds,
        V261103a_DeleteData_ruleEditor_rule43,
        V261103b_CreateTable_AgvDailyStatus,
        V261104a_updateData_ruleEditor_rule79,
        V261107a_UpdateData_AgvManualCode_ProfileNo,
        V261107b_updateData_ruleEditor_rule104_profile,
        V261109a_updateData_ruleEditor_rule104_120_profile,
        V261109b_AddColumn_MapPath_RadarMode,
        V261112a_AddColumn_MapLocation_UnderRackAdjustMode,
        V261030a_updateData_ruleEditor_rule117,
        V261107a_AddData_AgvErrorCode_90314,
        V261109a_AddData_AgvErrorCode_90315,
        V261112a_AddColumn_AgvRobot_AliasName,
        V261112b_AddColumn_MapScene_AgvLabelMode,
        null,
    ).sortedBy { it.javaClass.simpleName }

    //////////////////////////////////////////////////////////////////////////// ok1: 准备数据库与表
    fun afterrunthen_100_beginloadtables() {
        // Only MySQL is handled. Any other database sets the completion flag at once and returns,
        // so no metadata is loaded, no later event in the chain is raised and no patch runs, yet
        // completed() still reports true.
        if (!SQLHelper.is_mysql()) {
            logBeginLoadTables("WARNING: only support mysql")
            completeflag.set(true)
            return
        }
        // Reads tables, columns and indexes with three separate DAO queries, joins them into
        // TableInfo entries keyed by lowercased table name, publishes the map and raises
        // afterloadingtables. Any exception is caught below and only logged. The previous tables
        // map then stays in place, and the chain stops before the version table check, so
        // completeflag stays false.
        logBeginLoadTables("begin")
        runCatching {
            info("beginloadtables")
            // The same DAO accessor later serves getVersionList and save, so a failing DAO shows
            // up at several steps of the chain.
            val dbver = IDbverDAO.instance()
            val loadedtables = dbver.loadtables()
            val loadedcolumns = dbver.loadcolumns()
            val loadedindexes = dbver.loadindexes()
            // Logs the three counts in one line, for example "tl=40 cl=600 il=90", which shows at
            // a glance whether each metadata query returned rows.
            logBeginLoadTables("tl=${loadedtables.size} cl=${loadedcolumns.size} il=${loadedindexes.size}")
            // Built in a local map and assigned to the field only when complete, so code reading
            // the shared field never sees a half-filled map.
            val tables = mutableMapOf<String, TableInfo>() // 开始加工临时表
            run { // 设置全部表格信息到map中并且保证表的名称为小写
                for (table in loadedtables) {
                    // Rows with a null table name are skipped. Lowercasing the key lets later
                    // lookups ignore case, as long as they lowercase their own key, as
                    // checkversiontable does.
                    val tn = table.tablename?.lowercase() ?: continue
                    logBeginLoadTables("table=$tn")
                    // If two rows lowercase to the same name, the later row overwrites the earlier
                    // one, and columns then attach to the surviving TableInfo.
                    tables[tn] = table
                }
            }
            // Attaches each column to its table's list. The safe call drops any column whose table
            // was not returned by the table query, with no error or log beyond the line above.
            run { // 遍历列表并为表名加入指定的字段
                for (column in loadedcolumns) {
                    val tn = column.tablename?.lowercase() ?: continue
                    logBeginLoadTables("column=$tn.${column.columnname}")
                    // Relies on TableInfo.columns being a mutable list. The same list is later
                    // extended by addColumnIfMissing while runners run.
                    tables[tn]?.columns?.add(column)
                }
            }
            // Indexes are attached the same way as columns. An index whose table is missing from
            // the map is logged but then dropped.
            run {
                for (index in loadedindexes) {
                    val tn = index.tableName?.lowercase() ?: continue
                    // joinToString uses its default ", " separator, so an index on columns a and b
                    // logs as "(a, b)".
                    logBeginLoadTables("index=$tn.${index.indexName}(${index.columns.joinToString()})")
                    tables[tn]?.indexes?.add(index)
                }
            }
            // 一次性替换全部的表字典
            this.tables = tables
            // 开始执行版本检查
            raise(eventName = "afterloadingtables")
        }.onFailure {
            // Logs the message, then at most five stack frames. Each frame is passed as the log
            // value, so only the top of the trace is kept.
            logBeginLoadTables("WARNING ${it.message}")
            // 写最多5行错误日志
            it.stackTrace.take(5).forEach { logBeginLoadTables(it) }
        }
    }

    //////////////////////////////////////////////////////////////////////////// ok2: 创建版本表
    fun afterloadingtablesthen_100_checkversiontable() {
        // Makes sure sys_db_ver exists, then raises afterCheckingVersionTable. It depends on the
        // tables cache published by the previous step.
        logCheckVersionTable("begin")
        runCatching {
            // This call labels the line with the handler's full name, while the other lines of
            // this step use the shorter "checkversiontable" label.
            info("afterloadtablesthen_100_checkversiontable")
            val versiontable = "sys_db_ver"
            // 判断是否存在数据库版本表, 没有的话立即创建
            val tables = this.tables
            // The check uses the cached metadata rather than a fresh query. The DDL also carries
            // IF NOT EXISTS, so it does nothing on a table that already exists. The newly created
            // table is not added to the tables cache.
            if (!tables.containsKey(versiontable.lowercase())) {
                // 创建表
                val db = MagicHelper.springcontext.getBean(JdbcTemplate::class.java)
                require(db != null) { "expecting db != null" }
                // gCreateTableDbver makes verid a varchar(100) primary key and content a
                // varchar(4000). That limit is why toSavePatchInfo cuts content to 4000
                // characters.
                db.update(gCreateTableDbver)
            }
            // 继续下拨
            raise("afterCheckingVersionTable")
        }.onFailure {
            // On failure afterCheckingVersionTable is never raised, so versions are not loaded, no
            // patch runs and completeflag stays false.
            logCheckVersionTable("WARNING ${it.message}")
        }
    }

    //////////////////////////////////////////////////////////////////////////// ok3: 加载库中的版本
    fun afterCheckingVersionTableThen_100_beginloadversions() {
        // Starts version loading. doLoadVersionList catches its own errors and turns them into the
        // retry event, so this outer guard only logs what escapes that handling.
        logBeginLoadVersions("begin")
        runCatching {
            // 执行加载补丁版本
            doLoadVersionList()
        }.onFailure {
            logBeginLoadVersions("WARNING ${it.message}")
            it.stackTrace.take(5).forEach { logBeginLoadVersions(it) }
        }
    }

    /**
     * Loads the recorded version ids, lowercases each into a new set, swaps that set in as the
     * cache and then raises afterloadversionsdone. On any failure it raises
     * afterloadversionsfailed instead. That handler calls this method again after a delay, forming
     * a retry loop that continues until a load succeeds.
     */
    private fun doLoadVersionList() {
        runCatching {
            // toMutableSet removes duplicate ids and gives addvertocache a set it can grow. The
            // lowercasing matches hasverincache and addvertocache, so an id stored as
            // "V221108a_CreateTable_AgvAlertLog" or in all lowercase matches the same runner.
            val versions = IDbverDAO.instance().getVersionList().map { it.lowercase() }.toMutableSet()
            //////////////////////////////////////////////////////////////////////////// 加载版本成功了
            versionset = versions
            // Raised only after the new set is assigned, so patching is checked against the ids
            // just loaded and not against the empty initial set.
            raise(eventName = "afterloadversionsdone") // 才开始执行后续的操作
        }.onFailure {
            //////////////////////////////////////////////////////////////////////////// 加载版本遇到错误
            raise(eventName = "afterloadversionsfailed") // 等待10秒后重试
        }
    }

    /**
     * Retries with no limit on attempts. If the reload fails again, doLoadVersionList raises the
     * failed event once more and this handler schedules another try 10 seconds later.
     */
    fun afterloadversionsfailedthen_100_retryloadinglater() {
        val iDelaySeconds = 10L
        // TimeUnit converts 10 seconds to 10000 milliseconds for TimerService.delay. The lambda
        // runs once after that delay.
        TimerService.delay(TimeUnit.SECONDS.toMillis(iDelaySeconds)) {
            info("retryloadinglater")
            // Repeats the whole load, including the set swap and the done or failed event, so a
            // later success continues the chain into patching.
            doLoadVersionList()
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    fun afterloadversionsdonethen_100_beginpatching() {
        // Runs each matching, not yet recorded runner in sorted order, one at a time. It then sets
        // the completion flag whether or not anything failed.
        logBeginPatching("begin")
        runCatching {
            val db = MagicHelper.springcontext.getBean(JdbcTemplate::class.java)
            // A null bean or an exception while fetching it skips every patch, but control still
            // reaches the completion flag below.
            require(db != null) { "expecting db != null" }

            // A runner is kept when any entry of its dblist() contains RCSEnv.RCS_DATABASE_TYPE,
            // ignoring case. With type "mysql", an entry "MySQL" matches. A runner with no
            // matching entry is neither run nor recorded, so it will be considered again on every
            // start.
            runnerlist
                .filter { r ->
                    r.dblist().any { it.contains(RCSEnv.RCS_DATABASE_TYPE, ignoreCase = true) }
                }
                .forEach { runner ->
                    if (!hasverincache(runner.javaClass.simpleName)) {
                        // A runner runs only if its lowercased simple class name is absent from
                        // the version cache. doPatchRunner swallows runner errors, so
                        // afterPatchDone is raised after a failed runner as well, and its id is
                        // saved too unless the save itself fails. An exception from the filter or
                        // the cache check reaches the outer onFailure and skips all remaining
                        // runners.
                        doPatchRunner(runner, db)
                        // 给各个补丁执行结束后的事件开口子
                        raise("afterPatchDone", runner)
                    }
                }
        }.onFailure { e ->
            logBeginPatching("WARNING ${e.message}")
            // 写最多5行错误日志
            e.stackTrace.take(5).forEach { logBeginPatching(it) }
        }
        // 全部操作执行完毕, 打开完成标志, 放行后续流程...
        completeflag.compareAndSet(false, true)
    }

    /**
     * True once the flag is set, either by the non-MySQL early return or at the end of
     * beginpatching. Callers can poll it to hold back work that needs the patched schema.
     */
    fun completed(): Boolean {
        return completeflag.get()
    }

    // 加锁对象数据库版本
    private fun hasverincache(ver: String): Boolean {
        // Copies the volatile field to a local so that the lock and the lookup use the same set
        // instance, even if doLoadVersionList swaps in a new set meanwhile.
        val versionset = this.versionset
        return synchronized(versionset) {
            versionset.contains(ver.lowercase())
        }
    }

    /**
     * Uses the same local copy as hasverincache. Storing the id lowercased lets lookups, which
     * also lowercase, match it whatever the case of the class name.
     */
    private fun addvertocache(ver: String) {
        val versionset = this.versionset
        synchronized(versionset) {
            // Runs under the set's own monitor, the same lock hasverincache takes, so an add and a
            // lookup on one set do not interleave.
            versionset.add(ver.lowercase())
        }
    }

    /**
     * Runs one runner against the shared JdbcTemplate and the table cache, which the runner may
     * read or extend, for example through addColumnIfMissing. A thrown exception is not rethrown.
     * It produces a live alert and a log line, and the caller goes on to raise afterPatchDone for
     * the runner anyway.
     */
    private fun doPatchRunner(runner: IPatchRunner, db: JdbcTemplate) {
        // 依次顺序执行...
        logDoPatchRunner(runner.javaClass.simpleName)
        val result = runCatching {
            // tables is read at call time, so each runner sees the map published by
            // beginloadtables, plus any ColumnInfo entries that earlier runners added through
            // addColumnIfMissing.
            runner.run(db, tables)
        }.onFailure {
            // The alert names this service and the failing runner, carries the exception message
            // and expires after three days, which is 259200 seconds.
            EventBusService.raise(LiveAlertMsg(
                this.javaClass.simpleName,
                codeLine = 485,
                message = "${runner.javaClass.simpleName} 更新失败: ${it.message}",
                expireSeconds = TimeUnit.DAYS.toSeconds(3)
            ))
        }
        // exceptionOrNull returns the exception that runCatching caught. Its message may be null,
        // which the template prints as "null".
        if (result.isFailure) {
            logDoPatchRunner("WARNING runner=${runner.javaClass.simpleName}: ${result.exceptionOrNull()?.message}")
        }
        // 不管执行是否成功都保存版本号, 避免同一个补丁重复执行(导致更新失败)
    }

    /**
     * Handles afterPatchDone for one runner. It stores the runner's simple class name as verid and
     * its DDL text as content, and adds the id to the cache only if the save succeeds. If the save
     * fails, the id is missing from both the table and the cache, so the runner is selected again
     * the next time versions load and patching runs.
     */
    fun afterPatchDoneThen_100_toSavePatchInfo(runner: IPatchRunner) {
        // 保存合约SQL信息到数据库...
        logToSavePatchInfo("runner=${runner.javaClass.simpleName}")
        // This matches the varchar(4000) content column declared in gCreateTableDbver.
        val iMaxDdlSize = 4000
        val info = DbverInfo()
        info.verid = runner.javaClass.simpleName
        // Statements are joined with ";\r\n" and cut to 4000 characters. For example, ["ALTER A",
        // "ALTER B"] gives "ALTER A;\r\nALTER B", 17 characters. Longer text keeps only its first
        // 4000 characters, so the stored content can end mid-statement.
        info.content = runner.ddl().joinToString(";\r\n").take(iMaxDdlSize)
        runCatching {
            // verid keeps the class name's original case, while the cache stores the id
            // lowercased.
            IDbverDAO.instance().save(info)
            // 加入本地缓存...
            addvertocache(runner.javaClass.simpleName)
        }.onFailure {
            // A failed save is only logged. The runner has already run, but no version row exists
            // for it.
            logToSavePatchInfo("WARNING ${it.message}")
        }
    }

    // 添加逻辑实现判断值是否存在 用法
    // ALTER TABLE
    //  map_location
    // ADD
    //  column content varchar(2000) default null comment "内容",
    fun addColumnIfMissing(
            jdbc: JdbcTemplate,
            table: TableInfo,
            columnName: String,
            sql: String) {
        // Compares names, ignoring case, against the cached columns only, not against a fresh
        // query, so the check is only as current as the cache. When the column is absent the given
        // SQL runs. This method does not check that the SQL really adds columnName.
        if (!table.columns.any { it.columnname.equals(columnName, ignoreCase = true) }) {
            // If the statement throws, the exception propagates to the calling runner and no
            // column is added to the cache, so a later call will try again.
            jdbc.update(sql)
            // Records the new column in the cached TableInfo. A later call for the same column, in
            // this runner or another, then skips the ALTER instead of failing on a duplicate
            // column. The entry holds only the table and column names.
            table.columns.add(ColumnInfo().apply {
                tablename = table.tablename
                this.columnname = columnName
            })
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    private fun info(method: String, msg: Any? = "called") {
        // Every log line goes to the root Influx table with -1L, this object's simple class name,
        // the step label as the method, and msg, which defaults to "called".
        InfluxLogger.log(InfluxTable.root, -1L, this.javaClass.simpleName, method, msg);
    }

    /**
     * Each helper below fixes one step label, so all lines from a pipeline step share one tag and
     * can be filtered together.
     */
    private fun logBeginLoadTables(msg: Any?) {
        // Shares its label with the info("beginloadtables") call at the start of that step.
        info("beginloadtables", msg)
    }

    /**
     * Used only by the version table check and its failure branch.
     */
    private fun logCheckVersionTable(msg: Any?) {
        info("checkversiontable", msg)
    }

    /**
     * Used by the outer guard of the version loading step. The retry path logs under its own
     * "retryloadinglater" label instead.
     */
    private fun logBeginLoadVersions(msg: Any?) {
        info("beginloadversions", msg)
    }

    /**
     * Covers the start of patching and any error that stops the runner loop.
     */
    private fun logBeginPatching(msg: Any?) {
        info("beginpatching", msg)
    }

    /**
     * Logs the runner name before it runs, and a warning with the message if it fails.
     */
    private fun logDoPatchRunner(msg: Any?) {
        info("doPatchRunner", msg)
    }

    /**
     * Logs the runner name before its version row is saved, and any save failure.
     */
    private fun logToSavePatchInfo(msg: Any?) {
        info("toSavePatchInfo", msg)
    }
}
