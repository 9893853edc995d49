/*
 * Adds a batch of AGV fault codes, each with a Chinese and an English name, to the agv_error_code
 * table as one patch step. The object holds a single multi-row INSERT IGNORE statement as text,
 * built once when the object is first used. ddl() hands that text out as a one-element list, and
 * run() executes each entry of that list, in list order, through the JdbcTemplate it is given.
 * Nothing here changes between calls, so every call to run() sends the same statement. A row that
 * would clash with an existing unique key is skipped instead of failing the whole insert.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 补充AGV错误码
 */
object V261022a_AddData_AgvErrorCodeV2 : IPatchRunner {
    /**
     * One statement inserts every row. The columns are listed explicitly, so each tuple must give
     * its eight values in that same order. Every row uses type_code 0, level_code 3, item_code
     * '00', sender 'AGV' and showflag 1, and only the code and the two names vary. The codes run
     * from 60732 to 60860 but skip 60773–60775, 60817, 60828 and 60830–60831. The names are
     * literal SQL text rather than bound parameters, so a single quote inside a name must be
     * written as two quotes. The last tuple has no trailing comma. trimIndent removes the shared
     * leading spaces and the blank first and last lines, so the text ends at the final parenthesis
     * with no semicolon.
     */
    private val SQL_ERROR = """
        INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
         (60732,0,3,'外部取货，伸臂电机电流值过载','00','AGV',1,'External pickup, arm extension motor current overload'),
         (60733,0,3,'外部放货，伸臂电机电流值过载','00','AGV',1,'External placement, arm extension motor current overload'),
         (60734,0,3,'屏幕进行手动操作，伸臂电机故障，进行错误复位任务失败','00','AGV',1,'Manual operation on screen, arm motor fault, error reset task failed'),
         (60735,0,3,'屏幕进行手动操作，举升机构故障，进行错误复位任务失败','00','AGV',1,'Manual operation on screen, lifting mechanism fault, error reset task failed'),
         (60736,0,3,'屏幕进行手动操作，旋转机构故障进行错误复位任务失败','00','AGV',1,'Manual operation on screen, rotation mechanism fault, error reset task failed'),
         (60737,0,3,'屏幕进行手动操作，伸臂电机故障，进行预备动作任务失败','00','AGV',1,'Manual operation on screen, arm motor fault, preparation action task failed'),
         (60738,0,3,'屏幕进行手动操作，举升机构故障，进行预备动作任务失败','00','AGV',1,'Manual operation on screen, lifting mechanism fault, preparation action task failed'),
         (60739,0,3,'屏幕进行手动操作，旋转机构故障，进行预备动作任务失败','00','AGV',1,'Manual operation on screen, rotation mechanism fault, preparation action task failed'),
         (60740,0,3,'屏幕进行手动操作，伸臂电机故障，进行外部取货任务失败','00','AGV',1,'Manual operation on screen, arm motor fault, external pickup task failed'),
         (60741,0,3,'屏幕进行手动操作，旋转机构故障，进行外部取货任务失败','00','AGV',1,'Manual operation on screen, rotation mechanism fault, external pickup task failed'),
         (60742,0,3,'屏幕进行手动操作，举升机构故障，进行外部取货任务失败','00','AGV',1,'Manual operation on screen, lifting mechanism fault, external pickup task failed'),
         (60743,0,3,'屏幕进行手动操作，伸臂电机故障，进行外部放货任务失败','00','AGV',1,'Manual operation on screen, arm motor fault, external placement task failed'),
         (60744,0,3,'屏幕进行手动操作，举升机构故障，进行外部放货任务失败','00','AGV',1,'Manual operation on screen, lifting mechanism fault, external placement task failed'),
         (60745,0,3,'屏幕进行手动操作，旋转机构故障，进行外部放货任务失败','00','AGV',1,'Manual operation on screen, rotation mechanism fault, external placement task failed'),
         (60746,0,3,'屏幕进行手动操作，伸臂电机故障，进行内部取货任务失败','00','AGV',1,'Manual operation on screen, arm motor fault, internal pickup task failed'),
         (60747,0,3,'屏幕进行手动操作，举升机构故障，进行内部取货任务失败','00','AGV',1,'Manual operation on screen, lifting mechanism fault, internal pickup task failed'),
         (60748,0,3,'屏幕进行手动操作，旋转机构故障，进行内部取货任务失败','00','AGV',1,'Manual operation on screen, rotation mechanism fault, internal pickup task failed'),
         (60749,0,3,'屏幕进行手动操作，伸臂机构故障，进行内部放货任务失败','00','AGV',1,'Manual operation on screen, arm mechanism fault, internal placement task failed'),
         (60750,0,3,'屏幕进行手动操作，举升机构故障，进行内部放货任务失败','00','AGV',1,'Manual operation on screen, lifting mechanism fault, internal placement task failed'),
         (60751,0,3,'屏幕进行手动操作，旋转机构故障，进行内部放货任务失败','00','AGV',1,'Manual operation on screen, rotation mechanism fault, internal placement task failed'),
         (60752,0,3,'屏幕进行手动操作，底盘前进故障，进行底盘(曲线)前进任务失败','00','AGV',1,'Manual operation on screen, chassis forward motion fault, chassis forward (curved path) task failed'),
         (60753,0,3,'钥匙锁切换手动，底盘前进故障，进行底盘(曲线)前进任务失败','00','AGV',1,'Key switch set to manual, chassis forward motion fault, chassis forward (curved path) task failed'),
         (60754,0,3,'屏幕进行手动操作，底盘后退故障，进行底盘(曲线)后退任务失败','00','AGV',1,'Manual operation on screen, chassis reverse motion fault, chassis reverse (curved path) task failed'),
         (60755,0,3,'钥匙锁切换手动，底盘后退故障，进行底盘(曲线)后退任务失败','00','AGV',1,'Key switch set to manual, chassis reverse motion fault, chassis reverse (curved path) task failed'),
         (60756,0,3,'钥匙锁切换手动，底盘旋转故障，进行底盘旋转任务失败','00','AGV',1,'Key switch set to manual, chassis rotation fault, chassis rotation task failed'),
         (60757,0,3,'屏幕进行手动操作，底盘旋转故障，进行底盘旋转任务失败','00','AGV',1,'Manual operation on screen, chassis rotation fault, chassis rotation task failed'),
         (60758,0,3,'伸臂翘起前上电超时，进行外部取货任务失败','00','AGV',1,'Power-on timeout before tilting arm upward, external pickup task failed'),
         (60759,0,3,'伸臂回平前上电超时，进行外部放货任务失败','00','AGV',1,'Power-on timeout before returning arm to level, external placement task failed'),
         (60760,0,3,'伸臂翘起后下电超时，进行外部取货任务失败','00','AGV',1,'Power-off timeout after tilting arm upward, external pickup task failed'),
         (60761,0,3,'伸臂翘起后下电超时，进行外部取货任务失败','00','AGV',1,'Power-off timeout after tilting arm upward, external pickup task failed'),
         (60762,0,3,'底盘繁忙,不能进行声灯告警任务','00','AGV',1,'Chassis busy, cannot execute sound and light alarm task'),
         (60763,0,3,'底盘没回到地码上，进行外部放货任务失败','00','AGV',1,'Chassis did not return to ground code, external placement task failed'),
         (60764,0,3,'底盘旋转调整对准地码时地码消失，进行外部放货任务失败','00','AGV',1,'Ground code lost during chassis rotation alignment, external placement task failed'),
         (60765,0,3,'底盘横向调整对准地码时地码消失，进行外部放货任务失败','00','AGV',1,'Ground code lost during chassis lateral alignment, external placement task failed'),
         (60766,0,3,'底盘旋转调整对准地码超时，进行外部放货任务失败','00','AGV',1,'Chassis rotation alignment with ground code timed out, external placement task failed'),
         (60767,0,3,'底盘旋转任务返回失败，进行外部放货任务失败','00','AGV',1,'Chassis rotation task returned failure, external placement task failed'),
         (60768,0,3,'底盘横向调整对准地码超时，进行外部放货任务失败','00','AGV',1,'Chassis lateral alignment with ground code timed out, external placement task failed'),
         (60769,0,3,'底盘直行任务返回失败，进行外部放货任务失败','00','AGV',1,'Chassis straight-line motion task returned failure, external placement task failed'),
         (60770,0,3,'底盘调整次数超限制，进行外部放货任务失败','00','AGV',1,'Chassis alignment attempt limit exceeded, external placement task failed'),
         (60771,0,3,'底盘旋转累计调整角度过大，进行外部放货任务失败','00','AGV',1,'Excessive accumulated chassis rotation alignment angle, external placement task failed'),
         (60772,0,3,'识别料箱ID位数与配置不符，进行外部取货任务失败','00','AGV',1,'Detected tote ID length does not match configuration, external pickup task failed'),
         (60776,0,3,'调整对准,后下急停按钮按下,进行外部取货任务失败','00','AGV',1,'Alignment, lower rear emergency stop button pressed, external pickup task failed'),
         (60777,0,3,'调整对准,前上急停按钮按下,进行外部放货任务失败','00','AGV',1,'Alignment, upper front emergency stop button pressed, external placement task failed'),
         (60778,0,3,'调整对准,前下急停按钮按下,进行外部放货任务失败','00','AGV',1,'Alignment, lower front emergency stop button pressed, external placement task failed'),
         (60779,0,3,'调整对准,后上急停按钮按下,进行外部放货任务失败','00','AGV',1,'Alignment, upper rear emergency stop button pressed, external placement task failed'),
         (60780,0,3,'调整对准,后下急停按钮按下,进行外部放货任务失败','00','AGV',1,'Alignment, lower rear emergency stop button pressed, external placement task failed'),
         (60781,0,3,'按下急停键,前上急停按钮按下,进行复位任务失败','00','AGV',1,'Emergency stop triggered, upper front emergency stop button pressed, reset task failed'),
         (60782,0,3,'按下急停键,前下急停按钮按下,进行复位任务失败','00','AGV',1,'Emergency stop triggered, lower front emergency stop button pressed, reset task failed'),
         (60783,0,3,'按下急停键,后上急停按钮按下,进行复位任务失败','00','AGV',1,'Emergency stop triggered, upper rear emergency stop button pressed, reset task failed'),
         (60784,0,3,'按下急停键,后下急停按钮按下,进行复位任务失败','00','AGV',1,'Emergency stop triggered, lower rear emergency stop button pressed, reset task failed'),
         (60785,0,3,'伸臂机故障中断,触发前上急停,进行错误复位任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper front emergency stop triggered, error reset task failed'),
         (60786,0,3,'伸臂机故障中断,触发前下急停,进行错误复位任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower front emergency stop triggered, error reset task failed'),
         (60787,0,3,'伸臂机故障中断,触发后上急停,进行错误复位任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper rear emergency stop triggered, error reset task failed'),
         (60788,0,3,'伸臂机故障中断,触发后下急停,进行错误复位任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower rear emergency stop triggered, error reset task failed'),
         (60789,0,3,'举升机故障中断,触发前上急停,进行错误复位任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, upper front emergency stop triggered, error reset task failed'),
         (60790,0,3,'举升机故障中断,触发前下急停,进行错误复位任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, lower front emergency stop triggered, error reset task failed'),
         (60791,0,3,'举升机故障中断,触发后上急停,进行错误复位任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, upper rear emergency stop triggered, error reset task failed'),
         (60792,0,3,'举升机故障中断,触发后下急停,进行错误复位任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, lower rear emergency stop triggered, error reset task failed'),
         (60793,0,3,'伸臂机故障中断,触发前上急停,进行预备动作任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper front emergency stop triggered, preparation action task failed'),
         (60794,0,3,'伸臂机故障中断,触发前下急停,进行预备动作任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower front emergency stop triggered, preparation action task failed'),
         (60795,0,3,'伸臂机故障中断,触发后上急停,进行预备动作任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper rear emergency stop triggered, preparation action task failed'),
         (60796,0,3,'伸臂机故障中断,触发后下急停,进行预备动作任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower rear emergency stop triggered, preparation action task failed'),
         (60797,0,3,'伸臂机故障中断,触发前上急停,进行外部取货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper front emergency stop triggered, external pickup task failed'),
         (60798,0,3,'伸臂机故障中断,触发前下急停,进行外部取货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower front emergency stop triggered, external pickup task failed'),
         (60799,0,3,'伸臂机故障中断,触发后上急停,进行外部取货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper rear emergency stop triggered, external pickup task failed'),
         (60800,0,3,'伸臂机故障中断,触发后下急停,进行外部取货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower rear emergency stop triggered, external pickup task failed'),
         (60801,0,3,'举升机故障中断,触发前上急停,进行预备动作任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, upper front emergency stop triggered, preparation action task failed'),
         (60802,0,3,'举升机故障中断,触发前下急停,进行预备动作任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, lower front emergency stop triggered, preparation action task failed'),
         (60803,0,3,'举升机故障中断,触发后上急停,进行预备动作任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, upper rear emergency stop triggered, preparation action task failed'),
         (60804,0,3,'举升机故障中断,触发后下急停,进行预备动作任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, lower rear emergency stop triggered, preparation action task failed'),
         (60805,0,3,'举升机故障中断,触发前上急停,进行外部取货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, upper front emergency stop triggered, external pickup task failed'),
         (60806,0,3,'举升机故障中断,触发前下急停,进行外部取货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, lower front emergency stop triggered, external pickup task failed'),
         (60807,0,3,'举升机故障中断,触发后上急停,进行外部取货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, upper rear emergency stop triggered, external pickup task failed'),
         (60808,0,3,'举升机故障中断,触发后下急停,进行外部取货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, lower rear emergency stop triggered, external pickup task failed'),
         (60809,0,3,'伸臂机故障中断,触发前上急停,进行外部放货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper front emergency stop triggered, external placement task failed'),
         (60810,0,3,'伸臂机故障中断,触发前下急停,进行外部放货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower front emergency stop triggered, external placement task failed'),
         (60811,0,3,'伸臂机故障中断,触发后上急停,进行外部放货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, upper rear emergency stop triggered, external placement task failed'),
         (60812,0,3,'伸臂机故障中断,触发后下急停,进行外部放货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lower rear emergency stop triggered, external placement task failed'),
         (60813,0,3,'举升机故障中断,触发急停,进行外部放货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, emergency stop triggered, external placement task failed'),
         (60814,0,3,'举升机故障中断,触发急停,进行外部放货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, emergency stop triggered, external placement task failed'),
         (60815,0,3,'举升机故障中断,触发急停,进行外部放货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, emergency stop triggered, external placement task failed'),
         (60816,0,3,'举升机故障中断,触发急停,进行外部放货任务失败','00','AGV',1,'Lifting mechanism interrupted by fault, emergency stop triggered, external placement task failed'),
         (60818,0,3,'底盘调整角度超时，进行外部取货任务失败','00','AGV',1,'Chassis angle adjustment timed out, external pickup task failed'),
         (60819,0,3,'取货对准时左右雷达一边无数据，左右调整后依旧无数据','00','AGV',1,'No data from one of the left or right radars during pickup alignment, still no data after lateral adjustment'),
         (60820,0,3,'取货对准时左右雷达一边无数据,旋转回正角度时出错,进行外部取货任务失败','00','AGV',1,'No data from one of the left or right radars during pickup alignment, error rotating back to neutral angle, external pickup task failed'),
         (60821,0,3,'伸臂机故障中断,伸臂过程中举升高度变化,进行错误复位任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lift height changed during arm extension, error reset task failed'),
         (60822,0,3,'伸臂机故障中断,伸臂过程中举升高度变化,进行预备动作任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lift height changed during arm extension, preparation action task failed'),
         (60823,0,3,'伸臂机故障中断,伸臂过程中举升高度变化,进行外部取货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lift height changed during arm extension, external pickup task failed'),
         (60824,0,3,'伸臂机故障中断,伸臂过程中举升高度变化,进行外部放货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lift height changed during arm extension, external placement task failed'),
         (60825,0,3,'伸臂机故障中断,伸臂过程中举升高度变化,进行内部取货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lift height changed during arm extension, internal pickup task failed'),
         (60826,0,3,'伸臂机故障中断,伸臂过程中举升高度变化,进行内部放货任务失败','00','AGV',1,'Arm mechanism interrupted by fault, lift height changed during arm extension, internal placement task failed'),
         (60827,0,3,'底盘行驶错误,雷达超时,进行底盘行驶任务失败','00','AGV',1,'Chassis motion error, radar timeout, chassis motion task failed'),
         (60829,0,3,'底部雷达未识别到结果,进行外部取货任务失败','00','AGV',1,'Bottom radar returned no detection result, external pickup task failed'),
         (60832,0,3,'底部雷达雷达探测出错,进行外部放货任务失败','00','AGV',1,'Bottom radar detection error, external placement task failed'),
         (60833,0,3,'底部雷达探测繁忙,进行外部放货任务失败','00','AGV',1,'Bottom radar detection busy, external placement task failed'),
         (60834,0,3,'底部雷达探测超时,进行外部放货任务失败','00','AGV',1,'Bottom radar detection timed out, external placement task failed'),
         (60835,0,3,'底部雷达探测库位有货物,进行外部放货任务失败','00','AGV',1,'Bottom radar detected cargo in storage location, external placement task failed'),
         (60836,0,3,'伸臂收叉后,检查到车上有货物,疑似放货收叉前高度过高带回货物,进行外部放货任务失败','00','AGV',1,'Cargo detected on vehicle after arm retraction, suspected cargo retrieved due to excessive height before retraction during placement, external placement task failed'),
         (60837,0,3,'举升到出叉前高度时，触发左探货信号，检测到库位有货，进行外部放货任务失败','00','AGV',1,'Left cargo detection signal triggered at pre-extension lift height, cargo detected in storage location, external placement task failed'),
         (60838,0,3,'举升到出叉前高度时，触发右探货信号，检测到库位有货，进行外部放货任务失败','00','AGV',1,'Right cargo detection signal triggered at pre-extension lift height, cargo detected in storage location, external placement task failed'),
         (60839,0,3,'举升高度时，拉伸编码器故障，进行外部放货任务失败','00','AGV',1,'Draw-wire encoder fault during lifting, external placement task failed'),
         (60840,0,3,'举升高度时，拉伸编码器故障，进行错误复位失败','00','AGV',1,'Draw-wire encoder fault during lifting, error reset failed'),
         (60841,0,3,'举升高度时，拉伸编码器故障，进行预备动作失败','00','AGV',1,'Draw-wire encoder fault during lifting, preparation action failed'),
         (60842,0,3,'举升高度时，拉伸编码器故障，进行外部取货任务失败','00','AGV',1,'Draw-wire encoder fault during lifting, external pickup task failed'),
         (60843,0,3,'举升高度时，伸臂距离未到位，进行复位失败','00','AGV',1,'Arm extension distance not reached during lifting, reset failed'),
         (60844,0,3,'举升高度时，伸臂距离未到位，进行外部取货失败','00','AGV',1,'Arm extension distance not reached during lifting, external pickup failed'),
         (60845,0,3,'举升高度时，伸臂距离未到位，进行外部放货失败','00','AGV',1,'Arm extension distance not reached during lifting, external placement failed'),
         (60846,0,3,'imu的货叉方向Pitch倾斜角过大,进行复位任务失败','00','AGV',1,'IMU fork-direction pitch angle too large, reset task failed'),
         (60847,0,3,'伸臂过程中，imu的货叉方向Pitch倾斜角过大,进行复位任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during arm extension, reset task failed'),
         (60848,0,3,'举升过程中，imu的货叉方向Pitch倾斜角过大,进行复位任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during lifting, reset task failed'),
         (60849,0,3,'伸臂过程中，imu的货叉方向Pitch倾斜角过大,进行预备任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during arm extension, preparation task failed'),
         (60850,0,3,'举升过程中，imu的货叉方向Pitch倾斜角过大,进行预备任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during lifting, preparation task failed'),
         (60851,0,3,'伸臂过程中，imu的货叉方向Pitch倾斜角过大,进行外部取货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during arm extension, external pickup task failed'),
         (60852,0,3,'举升过程中，imu的货叉方向Pitch倾斜角过大,进行外部取货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during lifting, external pickup task failed'),
         (60853,0,3,'伸臂过程中，imu的货叉方向Pitch倾斜角过大,进行外部放货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during arm extension, external placement task failed'),
         (60854,0,3,'举升过程中，imu的货叉方向Pitch倾斜角过大,进行外部放货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during lifting, external placement task failed'),
         (60855,0,3,'调整对准角度,imu的货叉方向Pitch倾斜角过大,进行外部取货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during angle alignment, external pickup task failed'),
         (60856,0,3,'调整对准横向,imu的货叉方向Pitch倾斜角过大,进行外部取货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during lateral alignment, external pickup task failed'),
         (60857,0,3,'调整对准地码,imu的货叉方向Pitch倾斜角过大,进行外部放货任务失败','00','AGV',1,'IMU fork-direction pitch angle too large during ground code alignment, external placement task failed'),
         (60858,0,3,'料箱码高度小于货架码高度，进行外部取货任务失败','00','AGV',1,'Tote code height lower than rack code height, external pickup task failed'),
         (60859,0,3,'3d相机探测超时,进行外部取货任务失败','00','AGV',1,'3D camera detection timed out, external pickup task failed'),
         (60860,0,3,'底部雷达探测超时,进行外部取货任务失败','00','AGV',1,'Bottom radar detection timed out, external pickup task failed')
    """.trimIndent()

    /**
     * Returns the SQL this patch executes, and run() reads it from here. The list's order is the
     * order of execution, so any new statement must be placed after anything it depends on. Each
     * call builds a new list around the same string held by SQL_ERROR.
     */
    override fun ddl(): List<String> {
        // The list has a single entry, so the whole batch goes to the database as one INSERT
        // statement and not as one round trip per row.
        return listOf(SQL_ERROR)
    }

    /**
     * Executes each statement from ddl() through jdbc. Spring's JdbcTemplate reports an SQL
     * failure by throwing a DataAccessException, and nothing here catches it. The exception
     * therefore leaves run(), and any later entries in the list are not executed. Duplicate keys
     * are the exception to this: under INSERT IGNORE, MySQL turns them into warnings and skips
     * those rows, so a clash on one code does not stop the other codes from being inserted.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Looping over ddl() instead of using SQL_ERROR directly keeps the SQL that ddl() reports
        // identical to the SQL that actually runs. The row count returned by update() is
        // discarded. Under INSERT IGNORE that count leaves out skipped rows. For example, if all
        // 60732–60860 codes listed here are already present, the count is 0, and run() finishes
        // normally without noticing.
        ddl().forEach { sql ->
            jdbc.update(sql)
        }
    }
}
