/*
 * Spring-scheduled component that runs two database maintenance scripts under DBA_BASE early each
 * night and logs their progress to the Influx root table. Each method builds its script path,
 * wraps log in a local function tagged with its own name, and hands both to AutoHelper.launch.
 * That wrapper writes begin and end lines around the script call.
 */
package com.galsatec.agvserver.server.autodba

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
class AutoDBAService {
    companion object{
        const val DBA_BASE = "${AutoHelper.BASE_PATH}/dba"
    }
    /**
     * 调用自动清理脚本
     */
    @Scheduled(cron="0 0 0-3 * * ?") // 0-3点 整点
    fun auto_clean_v1(){
        // The cron fires at 00:00, 01:00, 02:00 and 03:00, so this script runs four times a night.
        val path = "$DBA_BASE/auto-clean/v1"
        //路径以及方法名
        val fn = ::auto_clean_v1
        fun _log(msg:Any?){
            log(method = fn.name, msg = msg)
        }
        AutoHelper.launch(::_log){ AutoHelper.call_magic_script(path,::_log)}
    }
    /**
     * 调用自动备份任务脚本
     */
    @Scheduled(cron="0 15 0-3 * * ?") // 0-3点 15分
    fun auto_bak_task_v1(){
        // This runs at minute 15 of the same four hours, a quarter hour after each clean run.
        val path = "$DBA_BASE/auto-bak-task/v1"
        //路径以及方法名
        val fn = ::auto_bak_task_v1
        fun _log(msg:Any?){
            log(method = fn.name, msg = msg)
        }
        AutoHelper.launch(::_log){ AutoHelper.call_magic_script(path,::_log)}
    }
    /**
     * Entries use robotid 0 and this class's simple name, since they belong to no single robot.
     */
    fun log(method: String, msg: Any?) {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = 0L,
            classtag = this.javaClass.simpleName,
            methodtag = method,
            msg = msg)
    }
}
