/*
 * Seeds the agv_error_code table with two batches of error-code rows as a single patch step. The
 * SQL text is held in properties, and ddl lists those statements in the order they run. run
 * executes each one through the given JdbcTemplate. A failed statement is logged as a warning to
 * the Influx root table and is not rethrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// 添加数据: agv_error_code
object V260604a_AddData_AgvErrorCode : IPatchRunner {

    /**
     * Writes one log record to InfluxTable.root, tagged with this object's simple class name and
     * the calling method name. With no message given, the text defaults to "called".
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    /**
     * Inserts four rows, codes 21125 to 21128, all with type_code 21 and level_code 1. Only six
     * columns are listed, so showflag and error_name_en get whatever default the table defines.
     * INSERT IGNORE makes MySQL skip rows that clash with an existing unique key instead of
     * failing, so rerunning the patch leaves existing rows untouched.
     */
    val sqlInsert21125="""
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES
 (21125,21,1,'控制器通信丢失','25','AGV'),
 (21126,21,1,'配置参数缺失','26','AGV'),
 (21127,21,1,'请及时季度保养','27','AGV'),
 (21128,21,1,'请及时半年度保养','28','AGV')
""".trim()

    /**
     * Inserts 52 consecutive codes, 60680 to 60731. All of them have type_code 0, level_code 0,
     * item_code '00', sender 'AGV' and showflag 1, and each row carries both a Chinese and an
     * English name. trim strips the leading newline and trailing indentation, but the closing
     * semicolon stays in the statement.
     */
    val sqlInsert60680 = """
        INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
 (60680,0,0,'底盘行驶错误,安全PLC后雷达信号触发','00','AGV',1,'Chassis movement error, safety PLC rear radar signal triggered'),
 (60681,0,0,'底盘行驶错误,安全PLC顶部后雷达信号触发','00','AGV',1,'Chassis movement error, safety PLC top rear radar signal triggered'),
 (60682,0,0,'底盘行驶错误,安全PLC前雷达信号触发','00','AGV',1,'Chassis movement error, safety PLC front radar signal triggered'),
 (60683,0,0,'底盘行驶错误,安全PLC顶部前雷达信号触发','00','AGV',1,'Chassis movement error, safety PLC top front radar signal triggered'),
 (60684,0,0,'复位错误，复位时车附近有障碍物，危险','00','AGV',1,'Reset error, obstacle near vehicle during reset, dangerous'),
 (60685,0,0,'外部取货，底盘调平故障','00','AGV',1,'External picking, chassis leveling fault'),
 (60686,0,0,'外部取货，底盘调平急停','00','AGV',1,'External picking, chassis leveling emergency stop'),
 (60687,0,0,'外部取货，底盘调平钥匙上锁','00','AGV',1,'External picking, chassis leveling key locked'),
 (60688,0,0,'外部取货，底盘调平繁忙','00','AGV',1,'External picking, chassis leveling busy'),
 (60689,0,0,'外部取货，底盘调平超时','00','AGV',1,'External picking, chassis leveling timeout'),
 (60690,0,0,'外部取货，底盘调平初始化失败','00','AGV',1,'External picking, chassis leveling initialization failed'),
 (60691,0,0,'外部取货，底盘调平触边触发','00','AGV',1,'External picking, chassis leveling safety edge triggered'),
 (60692,0,0,'外部取货，底盘调平关机中','00','AGV',1,'External picking, chassis leveling shutting down'),
 (60693,0,0,'外部取货，底盘调平未知错误','00','AGV',1,'External picking, chassis leveling unknown error'),
 (60694,0,0,'外部放货，底盘调平未知错误','00','AGV',1,'External placing, chassis leveling unknown error'),
 (60695,0,0,'外部放货，底盘调平故障','00','AGV',1,'External placing, chassis leveling fault'),
 (60696,0,0,'外部放货，底盘调平急停','00','AGV',1,'External placing, chassis leveling emergency stop'),
 (60697,0,0,'外部放货，底盘调平钥匙上锁','00','AGV',1,'External placing, chassis leveling key locked'),
 (60698,0,0,'外部放货，底盘调平繁忙','00','AGV',1,'External placing, chassis leveling busy'),
 (60699,0,0,'外部放货，底盘调平超时','00','AGV',1,'External placing, chassis leveling timeout'),
 (60700,0,0,'外部放货，底盘调平初始化失败','00','AGV',1,'External placing, chassis leveling initialization failed'),
 (60701,0,0,'外部放货，底盘调平触边触发','00','AGV',1,'External placing, chassis leveling safety edge triggered'),
 (60702,0,0,'外部取货，底盘调平关机中','00','AGV',1,'External picking, chassis leveling shutting down'),
 (60703,0,0,'底盘调平未知错误','00','AGV',1,'Chassis leveling unknown error'),
 (60704,0,0,'底盘调平关机中','00','AGV',1,'Chassis leveling shutting down'),
 (60705,0,0,'底盘调平故障','00','AGV',1,'Chassis leveling fault'),
 (60706,0,0,'底盘调平急停','00','AGV',1,'Chassis leveling emergency stop'),
 (60707,0,0,'底盘调平钥匙上锁','00','AGV',1,'Chassis leveling key locked'),
 (60708,0,0,'底盘调平繁忙','00','AGV',1,'Chassis leveling busy'),
 (60709,0,0,'底盘调平超时','00','AGV',1,'Chassis leveling timeout'),
 (60710,0,0,'底盘调平初始化失败','00','AGV',1,'Chassis leveling initialization failed'),
 (60711,0,0,'底盘调平触边触发','00','AGV',1,'Chassis leveling safety edge triggered'),
 (60712,0,0,'举升机断开连接,进行错误复位任务失败','00','AGV',1,'Lift disconnected, error reset task failed'),
 (60713,0,0,'举升机断开连接,进行预备动作任务失败','00','AGV',1,'Lift disconnected, preparatory action task failed'),
 (60714,0,0,'举升机断开连接,进行外部取货任务失败','00','AGV',1,'Lift disconnected, external picking task failed'),
 (60715,0,0,'举升机断开连接,进行外部放货任务失败','00','AGV',1,'Lift disconnected, external placing task failed'),
 (60716,0,0,'举升机断开连接,进行内部取货任务失败','00','AGV',1,'Lift disconnected, internal picking task failed'),
 (60717,0,0,'举升机断开连接,进行内部放货任务失败','00','AGV',1,'Lift disconnected, internal placing task failed'),
 (60718,0,0,'举升机断开连接,进行扫描货箱任务失败','00','AGV',1,'Lift disconnected, scan cargo box task failed'),
 (60719,0,0,'伸臂原点和上次原点差距过大,进行复位任务失败','00','AGV',1,'Arm origin and last origin gap too large, reset task failed'),
 (60720,0,0,'按下急停键,急停中,进行复位任务失败','00','AGV',1,'E-stop pressed, E-stop active, reset task failed'),
 (60721,0,0,'钥匙扭到维护,进行复位任务失败','00','AGV',1,'Key switched to maintenance, reset task failed'),
 (60722,0,0,'碰撞触边中,进行复位任务失败','00','AGV',1,'Collision safety edge active, reset task failed'),
 (60723,0,0,'按下电源键,关机中,进行复位任务失败','00','AGV',1,'Power button pressed, shutting down, reset task failed'),
 (60724,0,0,'复位举升和旋转前触发超宽检测,疑似箱子未完全收回','00','AGV',1,'Over-width detection triggered before reset lift and rotate, suspected box not fully retracted'),
 (60725,0,0,'机器正在执行任务中,进行复位任务失败','00','AGV',1,'Machine executing task, reset task failed'),
 (60726,0,0,'疑似箱子阻碍举升与旋转,进行复位任务失败','00','AGV',1,'Suspected box blocking lift and rotation, reset task failed'),
 (60727,0,0,'收叉后,勾取料箱没有到位,进行外部取货任务失败','00','AGV',1,'After fork retraction, hook cargo box not in position, external picking task failed'),
 (60728,0,0,'伸臂机故障中断,左侧雷达检测到漏孔存在障碍物,进行外部取货任务失败','00','AGV',1,'Arm fault interrupt, left radar detected obstacle at gap, external picking task failed'),
 (60729,0,0,'探测货物3D相机对准,纵向上调整，进行旋转错误,进行外部取货任务失败','00','AGV',1,'3D camera cargo detection alignment, vertical adjustment rotation error, external picking task failed'),
 (60730,0,0,'探测货物3D相机对准,纵向上调整对准超时,进行外部取货任务失败','00','AGV',1,'3D camera cargo detection alignment, vertical adjustment alignment timeout, external picking task failed'),
 (60731,0,0,'货物取回时存在干扰，无法正常取回,进行外部取货任务失败','00','AGV',1,'Interference during cargo retrieval, cannot retrieve normally, external picking task failed');
    """.trim()

    /**
     * Returns both statements in the order run executes them, so a batch added to this list is
     * picked up by run with no other change.
     */
    override fun ddl(): List<String> {
        return listOf(
            sqlInsert21125,
            sqlInsert60680,
        )
    }

    /**
     * Each statement runs in its own runCatching, so a failure in the 21125 batch is logged and
     * the 60680 batch is still attempted. Failures reach the caller only through the log, never as
     * an exception.
     */
    override fun run(jdbc: JdbcTemplate, tables:Map<String,TableInfo>) {
        for (sql: String in ddl()) {
            kotlin.runCatching {
                // execute issues the whole multi-row INSERT as one statement.
                jdbc.execute(sql);
            }.onFailure {
                // Only the exception message is logged, prefixed with WARNING; the stack trace is
                // dropped.
                e -> runLog("WARNING ${e.message}")
            }
        }
    }

    /**
     * Sends messages through log under the method name "run", so all run-time entries share one
     * label.
     */
    private fun runLog(msg: Any?) {
        log("run", msg)
    }
}
