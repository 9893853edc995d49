/*
 * Seeds the sys_i18n table with trilingual text by running one multi-row INSERT that fills the cn,
 * en and jp columns, one row per message or label. The SQL is a single compile-time string in the
 * companion object. ddl() wraps it in a one-element list, and run() walks that list and sends each
 * statement to the database through Spring's JdbcTemplate. The rows cover chassis busy and
 * movement errors, container scanning, clamp fork and finger faults, battery swap preparation, 3D
 * camera checks, retrieval steps and a few status labels. No state is kept between calls, so each
 * run() sends the same text again.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Implements IPatchRunner by supplying its statement list through ddl() and executing it in run().
 * The class has no fields or constructor arguments, so every instance behaves the same. run() is
 * the only member that touches the database, and it uses whatever JdbcTemplate the caller passes,
 * so the connection, transaction and target schema are decided outside this class. The statement
 * carries no ON CONFLICT, WHERE NOT EXISTS or similar guard. Whether a second run adds duplicate
 * rows or fails therefore depends on the constraints defined on sys_i18n.
 */
class V250402a_AddData_i18n : IPatchRunner {
    /**
     * The companion object makes the SQL one static constant shared by all instances rather than a
     * string built per object. Because it is declared const val, the compiler requires every piece
     * joined by + to be a string literal. The whole statement is therefore fixed at compile time,
     * and no runtime value such as a locale or table name can be spliced in without dropping
     * const.
     */
    companion object{

        /**
         * This is one INSERT whose header lists the columns as cn, en, jp. Every parenthesised
         * tuple must give exactly three quoted values in that order, or the database rejects the
         * whole statement. Tuples are separated by commas and the last one ends with ");". To
         * append a row, change that final ";" to "," and end the new row with ";". An apostrophe
         * inside a value must be doubled as '' to stay inside its literal. Tabs and blank lines
         * are layout only. Some en values repeat, such as 'Clamp Fork Error' for both 抱叉机构错误 and
         * 抱叉错误, so en is not unique here.
         */
        const val sqlInsert4 =
                "INSERT INTO sys_i18n (cn,en,jp) VALUES\n" +
                //中文 英文 日文
                "\t ('底盘繁忙,不能进行充电开启任务','Chassis Busy: Charging Start Blocked','車体混雑：充電開始禁止'),\n" +
                "\t ('底盘繁忙,不能进行切换定位模式任务','Chassis busy, positioning mode switch prohibited','シャーシが繁忙状態のため、位置特定モード切替を実行できません'),\n" +
                "\t ('底盘繁忙,不能进行声灯告警任务','Chassis Busy: Alert Blocked','車体混雑：警報作動禁止'),\n" +
                "\t ('底盘繁忙,不能进行底盘前进任务','Chassis Busy: Forward Blocked','車体混雑：前進禁止'),\n" +
                "\t ('底盘繁忙,不能进行底盘后退任务','Chassis Busy: Backward Blocked','車体混雑：後退禁止'),\n" +
                "\t ('底盘繁忙,不能进行底盘微调,进行外部取货失败','Chassis Busy: Fine Adjustment Failed','車体混雑：微調整失敗（外部取貨）'),\n" +
                "\t ('底盘繁忙,不能进行底盘微调,进行外部放货失败','Chassis Busy: Fine Adjustment Failed','車体混雑：微調整失敗（外部放貨）'),\n" +
                "\t ('底盘繁忙,不能进行底盘旋转任务','Chassis Busy: Rotation Blocked','車体混雑：回転禁止'),\n" +
                "\t ('底盘繁忙,不能进行换电准备任务','Chassis Busy: Battery Swap Prep Blocked','車体混雑：バッテリ交換準備禁止'),\n" +
                "\t ('底盘繁忙,不能进行重设坐标任务','Chassis busy, coordinate reset prohibited','シャーシが繁忙状態のため、座標再設定を実行できません'),\n\n" +

                "\t ('底盘行驶错误,action被取消,进行底盘旋转任务失败','Chassis movement error (action canceled), rotation task failed','シャーシ走行エラー（アクションキャンセル）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,imu设备不正常,进行底盘前进任务失败','Chassis movement error (abnormal imu device), forward movement failed','シャーシ走行エラー（imu装置異常）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,imu设备不正常,进行底盘后退任务失败','Chassis movement error (abnormal imu device), reverse movement failed','シャーシ走行エラー（imu装置異常）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,imu设备不正常,进行底盘旋转任务失败','Chassis movement error (abnormal imu device), rotation task failed','シャーシ走行エラー（imu装置異常）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,odom设备不正常,进行底盘前进任务失败','Chassis movement error (abnormal odom device), forward movement failed','シャーシ走行エラー（odom装置異常）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,odom设备不正常,进行底盘后退任务失败','Chassis movement error (abnormal odom device), reverse movement failed','シャーシ走行エラー（odom装置異常）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,odom设备不正常,进行底盘旋转任务失败','Chassis movement error (abnormal odom device), rotation task failed','シャーシ走行エラー（odom装置異常）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,purepursuit计息错误,进行底盘前进任务失败','Chassis movement error (purepursuit calculation error), forward movement failed','シャーシ走行エラー（purepursuit演算エラー）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,purepursuit计息错误,进行底盘后退任务失败','Chassis movement error (purepursuit calculation error), reverse movement failed','シャーシ走行エラー（purepursuit演算エラー）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,伸臂机未能完成收回,进行底盘前进任务失败','Chassis movement error (arm not retracted), forward movement failed','シャーシ走行エラー（アーム未収納）、前進任務に失敗しました'),\n\n" +

                "\t ('底盘行驶错误,伸臂机未能完成收回,进行底盘后退任务失败','Chassis movement error (arm not retracted), reverse movement failed','シャーシ走行エラー（アーム未収納）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,伸臂机未能完成收回,进行底盘旋转任务失败','Chassis movement error (arm not retracted), rotation task failed','シャーシ走行エラー（アーム未収納）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,位置异常,进行底盘前进任务失败','Chassis movement error (abnormal position), forward movement failed','シャーシ走行エラー（位置異常）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,位置异常,进行底盘后退任务失败','Chassis movement error (abnormal position), reverse movement failed','シャーシ走行エラー（位置異常）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,安全触边触发,进行底盘前进任务失败','Chassis movement error (safety bumper triggered), forward movement failed','シャーシ走行エラー（安全接触縁作動）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,安全触边触发,进行底盘后退任务失败','Chassis movement error (safety bumper triggered), reverse movement failed','シャーシ走行エラー（安全接触縁作動）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,安全触边触发,进行底盘旋转任务失败','Chassis movement error (safety bumper triggered), rotation task failed','シャーシ走行エラー（安全接触縁作動）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,开始时没有拍到二维码,进行底盘前进任务失败','Chassis movement error (QR code not captured at start), forward movement failed','シャーシ走行エラー（開始時QRコード未検出）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,开始时没有拍到二维码,进行底盘后退任务失败','Chassis movement error (QR code not captured at start), reverse movement failed','シャーシ走行エラー（開始時QRコード未検出）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,开始时没有拍到二维码,进行底盘旋转任务失败','Chassis movement error (QR code not captured at start), rotation task failed','シャーシ走行エラー（開始時QRコード未検出）、回転任務に失敗しました'),\n\n" +

                "\t ('底盘行驶错误,开始检查车体在非旋转点,进行底盘旋转任务失败','Chassis movement error (body not at rotation point), rotation task failed','シャーシ走行エラー（車体が回転ポイントに不在）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,急停按钮按下,进行底盘前进任务失败','Chassis movement error (emergency stop pressed), forward movement failed','シャーシ走行エラー（緊急停止ボタン押下）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,急停按钮按下,进行底盘后退任务失败','Chassis movement error (emergency stop pressed), reverse movement failed','シャーシ走行エラー（緊急停止ボタン押下）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,急停按钮触发,进行底盘旋转任务失败','Chassis movement error (emergency stop triggered), rotation task failed','シャーシ走行エラー（緊急停止ボタン作動）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,摇控器介入,进行底盘前进任务失败','Chassis movement error (remote control intervention), forward movement failed','シャーシ走行エラー（リモコン介入）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,摇控器介入,进行底盘后退任务失败','Chassis movement error (remote control intervention), reverse movement failed','シャーシ走行エラー（リモコン介入）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,摇控器介入,进行底盘旋转任务失败','Chassis movement error (remote control intervention), rotation task failed','シャーシ走行エラー（リモコン介入）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,模向误差过大,进行底盘前进任务失败','Chassis movement error (excessive lateral deviation), forward movement failed','シャーシ走行エラー（横方向誤差過大）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,模向误差过大,进行底盘后退任务失败','Chassis movement error (excessive lateral deviation), reverse movement failed','シャーシ走行エラー（横方向誤差過大）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,没有朝向目标点,进行底盘前进任务失败','Chassis movement error (not oriented to target), forward movement failed','シャーシ走行エラー（目標点に向いていない）、前進任務に失敗しました'),\n\n" +

                "\t ('底盘行驶错误,没有朝向目标点,进行底盘后退任务失败','Chassis movement error (not oriented to target), reverse movement failed','シャーシ走行エラー（目標点に向いていない）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,结束时没有拍到二维码,进行底盘前进任务失败','Chassis movement error (QR code not captured at end), forward movement failed','シャーシ走行エラー（終了時QRコード未検出）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,结束时没有拍到二维码,进行底盘后退任务失败','Chassis movement error (QR code not captured at end), reverse movement failed','シャーシ走行エラー（終了時QRコード未検出）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,结束时没有拍到二维码,进行底盘旋转任务失败','Chassis movement error (QR code not captured at end), rotation task failed','シャーシ走行エラー（終了時QRコード未検出）、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,角度误差过大,进行底盘前进任务失败','Chassis movement error (excessive angle deviation), forward movement failed','シャーシ走行エラー（角度誤差過大）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,角度误差过大,进行底盘后退任务失败','Chassis movement error (excessive angle deviation), reverse movement failed','シャーシ走行エラー（角度誤差過大）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,超出距离没有识别到地码,进行底盘前进任务失败','Chassis movement error (ground code not detected within range), forward movement failed','シャーシ走行エラー（範囲内で地面コードを検出不能）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,超出距离没有识别到地码,进行底盘后退任务失败','Chassis movement error (ground code not detected within range), reverse movement failed','シャーシ走行エラー（範囲内で地面コードを検出不能）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,超时120秒,进行底盘前进任务失败','Chassis movement error (120s timeout), forward movement failed','シャーシ走行エラー（120秒タイムアウト）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,超时120秒,进行底盘后退任务失败','Chassis movement error (120s timeout), reverse movement failed','シャーシ走行エラー（120秒タイムアウト）、後退任務に失敗しました'),\n\n" +

                "\t ('底盘行驶错误,输入的运行速度过大,进行底盘前进任务失败','Chassis movement error (excessive input speed), forward movement failed','シャーシ走行エラー（入力速度過大）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,输入的运行速度过大,进行底盘后退任务失败','Chassis movement error (excessive input speed), reverse movement failed','シャーシ走行エラー（入力速度過大）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,运行时角度误差过大,进行底盘前进任务失败','Chassis movement error (excessive runtime angle deviation), forward movement failed','シャーシ走行エラー（動作時角度誤差過大）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,运行时角度误差过大,进行底盘后退任务失败','Chassis movement error (excessive runtime angle deviation), reverse movement failed','シャーシ走行エラー（動作時角度誤差過大）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,进行底盘前进任务失败','Chassis movement error, forward movement failed','シャーシ走行エラーのため、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,进行底盘后退任务失败','Chassis movement error, reverse movement failed','シャーシ走行エラーのため、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,进行底盘外部取货任务失败','Chassis movement error, external picking task failed','シャーシ走行エラーのため、外部荷取り任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,进行底盘外部放货任务失败','Chassis movement error, external unloading task failed','シャーシ走行エラーのため、外部荷下げ任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,进行底盘旋转任务失败','Chassis movement error, rotation task failed','シャーシ走行エラーのため、回転任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,追萝卜算法角度输出过大,进行底盘前进任务失败','Chassis movement error (Carrot-chasing algorithm excessive angle output), forward movement failed','シャーシ走行エラー（追萝卜アルゴリズム角度出力過大）、前進任務に失敗しました'),\n\n" +

                "\t ('底盘行驶错误,追萝卜算法角度输出过大,进行底盘后退任务失败','Chassis movement error (Carrot-chasing algorithm excessive angle output), reverse movement failed','シャーシ走行エラー（追萝卜アルゴリズム角度出力過大）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,速度异常,进行底盘前进任务失败','Chassis movement error (abnormal speed), forward movement failed','シャーシ走行エラー（速度異常）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,速度异常,进行底盘后退任务失败','Chassis movement error (abnormal speed), reverse movement failed','シャーシ走行エラー（速度異常）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,错误复位,进行底盘前进任务失败','Chassis movement error (erroneous reset), forward movement failed','シャーシ走行エラー（誤リセット）、前進任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,错误复位,进行底盘后退任务失败','Chassis movement error (erroneous reset), reverse movement failed','シャーシ走行エラー（誤リセット）、後退任務に失敗しました'),\n" +
                "\t ('底盘行驶错误,错误复位,进行底盘旋转任务失败','Chassis movement error (erroneous reset), rotation task failed','シャーシ走行エラー（誤リセット）、回転任務に失敗しました'),\n" +
                "\t ('底盘运动在运行中收到错误复位指令','Chassis Reset During Motion','車体移動中誤リセット指令'),\n" +
                "\t ('异常','Abnormal','異常'),\n" +
                "\t ('异常 & 离线','Abnormal & Offline','異常 & オフライン'),\n" +
                "\t ('当前车体朝向错误','Vehicle Heading Error','車体現在方向誤り'),\n\n" +

                "\t ('当前车辆数','Bound-AGVs','現在車両数'),\n" +
                "\t ('待处理','Waiting','保留中'),\n" +
                "\t ('急停拍下','Emergency Stop Pressed','緊急停止ボタン押下'),\n" +
                "\t ('手动导航','Manual-Navigation','手動ナビゲーション'),\n" +
                "\t ('打开补光灯失败,进行外部取货任务失败','Fill light turn-on failed, external picking task failed','補光灯点灯失敗、外部荷取り任務に失敗しました'),\n" +
                "\t ('打开补光灯失败,进行外部放货任务失败','Fill light turn-on failed, external unloading task failed','補光灯点灯失敗、外部荷下げ任務に失敗しました'),\n" +
                "\t ('打开补光灯失败,进行扫描货箱任务失败','Fill light turn-on failed, container scanning task failed','補光灯点灯失敗、コンテナスキャン任務に失敗しました'),\n" +
                "\t ('托盘正在运行，不允许执行车体底盘运动任务','Pallet Operation Conflict','パレット動作中：車体移動禁止'),\n" +
                "\t ('执行中','Executing','実行中'),\n" +
                "\t ('扫描货箱,举升中断,举升电机故障','Container scan - lift motor failure','コンテナスキャン - リフトモーター故障'),\n\n" +

                "\t ('扫描货箱,举升前,举升电机不在空闲','Container scan - lift motor not idle','コンテナスキャン - リフトモーター非アイドル状態'),\n" +
                "\t ('扫描货箱,举升电机举升高度超时','Container scan - lift height timeout','コンテナスキャン - リフト高さタイムアウト'),\n" +
                "\t ('扫描货箱,任务检查,任务繁忙','Container scan - task busy','コンテナスキャン - 任務繁忙'),\n" +
                "\t ('扫描货箱,扫描前,相机不在空闲','Container scan - camera busy','コンテナスキャン - カメラ繁忙'),\n" +
                "\t ('扫描货箱,扫描货箱超时','Container scan - scanning timeout','コンテナスキャン - スキャンタイムアウト'),\n" +
                "\t ('扫描货箱,旋转中断,旋转电机故障','Container scan - rotary motor failure','コンテナスキャン - 回転モーター故障'),\n" +
                "\t ('扫描货箱,旋转前,旋转电机不在空闲','Container scan - rotary motor not idle','コンテナスキャン - 回転モーター非アイドル状態'),\n" +
                "\t ('扫描货箱,旋转电机旋转朝向超时','Container scan - rotary orientation timeout','コンテナスキャン - 回転方向制御タイムアウト'),\n" +
                "\t ('扫描货箱,未知错误','Container scan - unknown error','コンテナスキャン - 不明エラー'),\n" +
                "\t ('扫描货箱,条件检查,举升高度,不符合可举升高度范围内','Container scan - lift height out of range','コンテナスキャン - リフト高さ範囲外'),\n\n" +

                "\t ('扫描货箱,条件检查,机构组件繁忙','Container scan - components busy','コンテナスキャン - 機構部品繁忙'),\n" +
                "\t ('扫描货箱,条件检查,机构组件被上锁','Container scan - components locked','コンテナスキャン - 機構部品ロック中'),\n" +
                "\t ('扫描货箱,条件检查,车体与货架朝向夹角误差过大','Container scan - excessive vehicle-shelf angle','コンテナスキャン - 車体-棚角度誤差過大'),\n" +
                "\t ('扫描货箱,货箱码ID为空','Container scan - empty container ID','コンテナスキャン - コンテナID空値'),\n" +
                "\t ('批量拣选','Batch-Picking','バッチピッキング'),\n" +
                "\t ('抱叉上存储的内容为空','Clamp Fork Data Empty','クランプフォークデータ空'),\n" +
                "\t ('抱叉上的料箱码与指定的不一致','Clamp Crate Code Mismatch','クランプ上コンテナコード不一致'),\n" +
                "\t ('抱叉为空','Clamp Fork Empty','クランプフォーク空'),\n" +
                "\t ('抱叉出叉前,检查到库位有货物,进行外部放货任务失败','Fork storage occupied detected before extension, external unloading task failed','フォーク伸展前棚占有状態検出、外部荷下げ任務に失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到库位没有货物,进行外部取货任务失败','Fork storage empty detected before extension, external picking task failed','フォーク伸展前棚空状態検出、外部荷取り任務に失敗しました'),\n\n" +

                "\t ('抱叉出叉前,检查到抱叉储位内无货物,进行内部放货失败','Fork storage empty before extension, internal unloading failed','フォークストレージ空状態のため、内部荷下げに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉储位内无货物,进行外部放货失败','Fork storage empty before extension, external unloading failed','フォークストレージ空状態のため、外部荷下げに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉储位内有货物,进行内部取货失败','Fork storage detected with cargo before extension, internal picking failed','フォークストレージに貨物存在のため、内部荷取りに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉储位内有货物,进行外部取货失败','Fork storage detected with cargo before extension, external picking failed','フォークストレージに貨物存在のため、外部荷取りに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉内无货物,进行内部放货失败','No cargo detected before fork extension, internal unloading failed','フォーク伸展前貨物未検出、内部荷下げに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉内无货物,进行外部放货失败','No cargo detected before fork extension, external unloading failed','フォーク伸展前貨物未検出、外部荷下げに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉内有货物,进行内部取货失败','Fork detected with cargo before extension, internal picking failed','フォーク伸展前に貨物を検出、内部荷取りに失敗しました'),\n" +
                "\t ('抱叉出叉前,检查到抱叉内有货物,进行外部取货失败','Fork detected with cargo before extension, external picking failed','フォーク伸展前に貨物を検出、外部荷取りに失敗しました'),\n" +
                "\t ('抱叉出叉后,检查到抱叉内无货物,进行内部取货失败','No cargo detected after fork extension, internal picking failed','フォーク伸展後貨物未検出、内部荷取りに失敗しました'),\n" +
                "\t ('抱叉出叉后,检查到抱叉内无货物,进行内部放货失败','No cargo detected after fork extension, internal unloading failed','フォーク伸展後貨物未検出、内部荷下げに失敗しました'),\n\n" +

                "\t ('抱叉出叉后,检查到抱叉内无货物,进行外部取货失败','No cargo detected after fork extension, external picking failed','フォーク伸展後貨物未検出、外部荷取りに失敗しました'),\n" +
                "\t ('抱叉出叉后,检查到抱叉内无货物,进行外部放货失败','No cargo detected after fork extension, external unloading failed','フォーク伸展後貨物未検出、外部荷下げに失敗しました'),\n" +
                "\t ('抱叉已有货','Clamp Already Occupied','クランプ既存貨'),\n" +
                "\t ('抱叉收叉后,检查到抱叉内无货物,进行内部取货失败','No cargo detected after fork retraction, internal picking failed','フォーク収納後貨物未検出、内部荷取りに失敗しました'),\n" +
                "\t ('抱叉收叉后,检查到抱叉内无货物,进行外部取货失败','No cargo detected after fork retraction, external picking failed','フォーク収納後貨物未検出、外部荷取りに失敗しました'),\n" +
                "\t ('抱叉收叉后,检查到抱叉内有货物,进行内部放货失败','Cargo detected after fork retraction, internal unloading failed','フォーク収納後貨物検出、内部荷下げに失敗しました'),\n" +
                "\t ('抱叉收叉后,检查到抱叉内有货物,进行外部放货失败','Cargo detected after fork retraction, external unloading failed','フォーク収納後貨物検出、外部荷下げに失敗しました'),\n" +
                "\t ('抱叉数据获取失败','Clamp Data Retrieval Failed','クランプデータ取得失敗'),\n" +
                "\t ('抱叉机构：双深位，取内货时，出叉前，货架外储位有箱子','Clamp Fork: Outer Crate in Double Deep','クランプフォーク取内貨時：ダブルディープ外側箱存在'),\n" +
                "\t ('抱叉机构：取货中，碰撞检测点信号触发','Clamp Fork: Collision Detected (Pickup)','クランプフォーク取貨中：衝突検知'),\n\n" +

                "\t ('抱叉机构：取货时，出叉前，抱叉内部有箱子','Clamp Fork: Crate Detected Before Extending','クランプフォーク取貨時：展開前箱検出'),\n" +
                "\t ('抱叉机构：取货时，出叉前，抱叉边缘有箱子','Clamp Fork: Edge Crate Before Pickup','クランプフォーク取貨時：展開前端部箱検出'),\n" +
                "\t ('抱叉机构：取货时，出叉前，料箱码与货架码的相对偏差过大','Clamp Fork: Code Deviation Exceeded','クランプフォーク取貨時：コード位置偏差過大'),\n" +
                "\t ('抱叉机构：取货时，出叉前，货架无箱子','Clamp Fork: Shelf Empty Before Pickup','クランプフォーク取貨時：展開前棚空'),\n" +
                "\t ('抱叉机构：取货时，出叉后，外限位传感器触发','Clamp Fork: Outer Limit Triggered','クランプフォーク取貨時：外側リミット作動'),\n" +
                "\t ('抱叉机构：取货时，出叉后，抱叉内部无箱子或拨指处有箱子','Clamp Fork: No Crate or Finger Blockage','クランプフォーク取貨時：箱不在 または フィンガー妨害'),\n" +
                "\t ('抱叉机构：取货时，出叉后，边缘有箱子','Clamp Fork: Edge Obstruction Detected','クランプフォーク取貨時：端部障害検出'),\n" +
                "\t ('抱叉机构：取货时，收叉后，原点传感器未触发','Clamp Fork: Home Sensor Not Triggered','クランプフォーク取貨時：原点センサ未作動'),\n" +
                "\t ('抱叉机构：取货时，收叉后，抱叉内部无箱子','Clamp Fork: No Crate After Pickup','クランプフォーク取貨時：収納後箱不在'),\n" +
                "\t ('抱叉机构：回原点超时','Clamp Fork: Homing Timeout','クランプフォーク：原点復帰タイムアウト'),\n\n" +

                "\t ('抱叉机构：急停信号触发','Clamp Fork: Emergency Stop Activated','クランプフォーク：緊急停止作動'),\n" +
                "\t ('抱叉机构：抱叉边缘有箱子','Clamp Fork: Edge Crate Detected','クランプフォーク：端部箱検出'),\n" +
                "\t ('抱叉机构：拨指上升超时','Clamp Fork: Finger Up Timeout','クランプフォーク：フィンガー上昇タイムアウト'),\n" +
                "\t ('抱叉机构：拨指下降超时','Clamp Fork: Finger Down Timeout','クランプフォーク：フィンガー下降タイムアウト'),\n" +
                "\t ('抱叉机构：放货中，碰撞检测点信号触发','Clamp Fork: Collision Detected (Release)','クランプフォーク放貨中：衝突検知'),\n" +
                "\t ('抱叉机构：放货时，出叉前，抱叉内部无箱子','Clamp Fork: No Crate Before Release','クランプフォーク放貨時：展開前箱不在'),\n" +
                "\t ('抱叉机构：放货时，出叉前，货架有箱子','Clamp Fork: Shelf Occupied Before Release','クランプフォーク放貨時：展開前棚占有'),\n" +
                "\t ('抱叉机构：放货时，出叉后，外限位传感器触发','Clamp Fork: Outer Limit Triggered','クランプフォーク放貨時：外側リミット作動'),\n" +
                "\t ('抱叉机构：放货时，出叉后，抱叉边缘有箱子','Clamp Fork: Edge Crate After Release','クランプフォーク放貨時：収納後端部箱残存'),\n" +
                "\t ('抱叉机构：放货时，出叉后，边缘有箱子(疑似箱子打滑)','Clamp Fork: Edge Crate Detected (Slippage)','クランプフォーク放貨時：端部箱検出（スリップ疑い）'),\n\n" +

                "\t ('抱叉机构：放货时，收叉后，原点传感器未触发','Clamp Fork: Home Sensor Not Triggered','クランプフォーク放貨時：原点センサ未作動'),\n" +
                "\t ('抱叉机构：放货时，收叉后，抱叉内部有箱子','Clamp Fork: Crate Remained After Release','クランプフォーク放貨時：収納後箱残存'),\n" +
                "\t ('抱叉机构：放货时，收叉后，抱叉边缘有箱子','Clamp Fork: Edge Crate After Release','クランプフォーク放貨時：収納後端部箱残存'),\n" +
                "\t ('抱叉机构：放货时，收叉后，边缘有箱子','Clamp Fork: Edge Crate After Retract','クランプフォーク放貨時：収納後端部箱残存'),\n" +
                "\t ('抱叉机构：机构未初始化','Clamp Fork: Mechanism Uninitialized','クランプフォーク：機構未初期化'),\n" +
                "\t ('抱叉机构：电机驱动器故障','Clamp Fork: Motor Driver Failure','クランプフォーク：モータードライバ故障'),\n" +
                "\t ('抱叉机构：目标错误','Clamp Fork: Invalid Target','クランプフォーク：目標値異常'),\n" +
                "\t ('抱叉机构：驱动器未初始化','Clamp Fork: Driver Uninitialized','クランプフォーク：ドライバ未初期化'),\n" +
                "\t ('抱叉机构异常','Clamp Fork Mechanism Anomaly','クランプフォーク機構異常'),\n" +
                "\t ('抱叉机构错误','Clamp Fork Error','クランプフォークエラー'),\n\n" +

                "\t ('抱叉目标运动距离大于抱叉允许的运动距离','Clamp Fork Overstroke','クランプフォークストローク超過'),\n" +
                "\t ('抱叉相机连接异常','Clamp Fork Camera Anomaly','クランプフォークカメラ接続異常'),\n" +
                "\t ('抱叉缓存区存储失败','Clamp Buffer Storage Failed','クランプバッファ保存失敗'),\n" +
                "\t ('抱叉运动距离计算错误','Clamp Movement Calculation Error','クランプ移動距離計算エラー'),\n" +
                "\t ('抱叉错误','Clamp Fork Error','クランプフォークエラー'),\n" +
                "\t ('拨指关闭中断,拨指处触发阻碍物,进行内部取货任务失败','Finger closing interrupted (obstacle detected), internal picking task failed','フィンガー閉鎖中断（障害物検出）、内部荷取り任務に失敗しました'),\n" +
                "\t ('拨指关闭中断,拨指处触发阻碍物,进行外部取货任务失败','Finger closing interrupted (obstacle detected), external picking task failed','フィンガー閉鎖中断（障害物検出）、外部荷取り任務に失敗しました'),\n" +
                "\t ('拨指打开中断,拨指处触发阻碍物,进行上部机构复位任务失败','Finger opening interrupted (obstacle detected), upper mechanism reset failed','フィンガー開放中断（障害物検出）、上部機構リセット任務に失敗しました'),\n" +
                "\t ('拨指打开中断,拨指处触发阻碍物,进行内部取货任务失败','Finger opening interrupted (obstacle detected), internal picking task failed','フィンガー開放中断（障害物検出）、内部荷取り任務に失敗しました'),\n" +
                "\t ('拨指打开中断,拨指处触发阻碍物,进行内部放货任务失败','Finger opening interrupted (obstacle detected), internal unloading task failed','フィンガー開放中断（障害物検出）、内部荷下げ任務に失敗しました'),\n\n" +

                "\t ('拨指打开中断,拨指处触发阻碍物,进行外部取货任务失败','Finger opening interrupted (obstacle detected), external picking task failed','フィンガー開放中断（障害物検出）、外部荷取り任務に失敗しました'),\n" +
                "\t ('拨指打开中断,拨指处触发阻碍物,进行外部放货任务失败','Finger opening interrupted (obstacle detected), external unloading task failed','フィンガー開放中断（障害物検出）、外部荷下げ任務に失敗しました'),\n" +
                "\t ('拨指繁忙,关闭拨指失败,进行内部取货任务失败','Finger busy (closing failed), internal picking task failed','フィンガー繁忙（閉鎖失敗）、内部荷取り任務に失敗しました'),\n" +
                "\t ('拨指繁忙,关闭拨指失败,进行外部取货任务失败','Finger busy (closing failed), external picking task failed','フィンガー繁忙（閉鎖失敗）、外部荷取り任務に失敗しました'),\n" +
                "\t ('拨指繁忙,打开拨指失败,进行上部机构复位任务失败','Finger busy (opening failed), upper mechanism reset failed','フィンガー繁忙（開放失敗）、上部機構リセット任務に失敗しました'),\n" +
                "\t ('拨指繁忙,打开拨指失败,进行内部取货任务失败','Finger busy (opening failed), internal picking task failed','フィンガー繁忙（開放失敗）、内部荷取り任務に失敗しました'),\n" +
                "\t ('拨指繁忙,打开拨指失败,进行内部放货任务失败','Finger busy (opening failed), internal unloading task failed','フィンガー繁忙（開放失敗）、内部荷下げ任務に失敗しました'),\n" +
                "\t ('拨指繁忙,打开拨指失败,进行外部取货任务失败','Finger busy (opening failed), external picking task failed','フィンガー繁忙（開放失敗）、外部荷取り任務に失敗しました'),\n" +
                "\t ('拨指繁忙,打开拨指失败,进行外部放货任务失败','Finger busy (opening failed), external unloading task failed','フィンガー繁忙（開放失敗）、外部荷下げ任務に失敗しました'),\n" +
                "\t ('指定的层超出层最大数量','Layer Exceeds Maximum','指定階層最大超過'),\n\n" +

                "\t ('指定的缓存区满或指定的层超出层最大数量','Buffer Full or Layer Overflow','バッファ満杯 または 階層超過'),\n" +
                "\t ('换电','Changing-Battery','バッテリー交換'),\n" +
                "\t ('换电准备,任务检查,任务繁忙','Battery swap prep - task busy','バッテリー交換準備 - 任務繁忙'),\n" +
                "\t ('换电准备,未知错误','Battery swap prep - unknown error','バッテリー交換準備 - 不明エラー'),\n" +
                "\t ('换电准备,条件检查,底盘繁忙','Battery swap prep - chassis busy','バッテリー交換準備 - シャーシ繁忙'),\n" +
                "\t ('换电准备,条件检查,机构组件繁忙','Battery swap prep - components busy','バッテリー交換準備 - 機構部品繁忙'),\n" +
                "\t ('探测货物3D相机未识别结果,进行外部取货任务失败','3D cargo camera no recognition result, external picking task failed','3Dカメラ認識結果なし、外部荷取り任務に失敗しました'),\n" +
                "\t ('探测货物3D相机繁忙,进行外部取货任务失败','3D cargo detection camera busy, external picking task failed','3D貨物検知カメラが繁忙状態のため、外部荷取り任務に失敗しました'),\n" +
                "\t ('探测货物3D相机结果,货物上侧不符合规格,进行外部取货任务失败','3D camera result (top cargo spec mismatch), external picking task failed','3Dカメラ結果（貨物上面規格不適合）、外部荷取り任務に失敗しました'),\n" +
                "\t ('探测货物3D相机结果,货物前侧不符合规格,进行外部取货任务失败','3D camera result (front cargo spec mismatch), external picking task failed','3Dカメラ結果（貨物前側規格不適合）、外部荷取り任務に失敗しました'),\n\n" +

                "\t ('探测货物3D相机结果,货物右侧不符合规格,进行外部取货任务失败','3D camera result (right cargo spec mismatch), external picking task failed','3Dカメラ結果（貨物右側規格不適合）、外部荷取り任務に失敗しました'),\n" +
                "\t ('探测货物3D相机结果,货物左侧不符合规格,进行外部取货任务失败','3D camera result (left cargo spec mismatch), external picking task failed','3Dカメラ結果（貨物左側規格不適合）、外部荷取り任務に失敗しました'),\n" +
                "\t ('探测货物3D相机超时,进行外部取货任务失败','3D cargo detection camera timeout, external picking task failed','3D貨物検知カメラタイムアウト、外部荷取り任務に失敗しました'),\n" +
                "\t ('接到到其他未知信令','Unknown Command Received','未知コマンド受信'),\n" +
                "\t ('控制参数导入异常（缺少、错误、超出范围）','Control Param Import Error','制御パラメータインポート異常（欠落/不正/範囲外）'),\n" +
                "\t ('控制器通信丢失','Controller Comm Loss','制御器通信喪失'),\n" +
                "\t ('提升或旋转机构错误','Hoist/Rotation Mechanism Error','ホイスト/回転機構エラー'),\n" +
                "\t ('提升机构错误','Hoist Mechanism Error','ホイスト機構エラー'),\n" +
                "\t ('提货,任务检查,任务繁忙','Retrieval - task busy','引取り - 任務繁忙'),\n" +
                "\t ('提货,位置对准,举升中断,举升电机故障','Retrieval - lift motor failure','引取り - リフトモーター故障');"

    }

    /**
     * Returns a new one-element list holding sqlInsert4 on each call. run() reads its statements
     * from here rather than from the constant directly, so the list returned and the SQL executed
     * always match. Adding a second string to this list would make run() execute it as well, after
     * the first.
     */
    override fun ddl(): List<String> = listOf(sqlInsert4)

    /**
     * Executes the statements from ddl() through the supplied JdbcTemplate, one call per
     * statement, in list order. With the current single entry, that is one round trip carrying
     * every row. Nothing is returned, so success is signalled only by run() finishing without an
     * exception.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // JdbcTemplate.execute(String) sends the text as a plain statement and returns nothing, so
        // no row count is checked here. If the database raises an error, Spring throws an
        // unchecked DataAccessException, forEach stops at that statement and the exception leaves
        // run(). Because the INSERT is a single statement, a failure on any one tuple, such as a
        // value too long for its column, stores none of its rows. Whether earlier statements stay
        // committed depends on the transaction settings in force around the call.
        ddl().forEach { jdbc.execute(it) }
    }
}
