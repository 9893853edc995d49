/*
 * Replaces one block of AGV error-code rows in the agv_error_code table as a database patch. Two
 * SQL strings do the work: a delete that clears codes 60495 through 60546, and a multi-row insert
 * that writes those same 52 codes back with Chinese and English names. ddl() returns the pair as a
 * list, and run() executes it through a JdbcTemplate in the same order, logging a failure instead
 * of throwing it. When the delete succeeds, running the patch again leaves the range holding just
 * the rows listed here.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * A Kotlin object, so one shared instance serves every caller, and repeated ddl() or run() calls
 * always see the same two read-only strings.
 */
object V250328a_AddData_AgvErrorCode : IPatchRunner {
    /**
     * SQL BETWEEN includes both ends, so codes 60495 and 60546 are removed too. The bounds match
     * the first and last codes of the insert below. If the insert were widened without widening
     * this range, older rows for the new codes would survive, and the insert's IGNORE would keep
     * them.
     */
    val sqlDeleteData = "delete from agv_error_code where error_code between 60495 and 60546;"
    /**
     * A single statement inserts 52 rows, one for each code from 60495 to 60546 with no gaps.
     * INSERT IGNORE makes MySQL skip a row whose key already exists rather than abort the whole
     * statement, which matters if the delete failed. Every row shares its type_code, level_code,
     * item_code, sender and showflag values, and b'1' is a MySQL bit literal. trim() removes the
     * surrounding newlines, so the text starts at INSERT.
     */
    val sqlInsertData = """
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES 
('60495','0','0','伸臂雷达探测,纵向上调整对准超时,进行外部取货任务失败','00','AGV',b'1','Arm radar detection, longitudinal adjustment alignment timeout, external retrieval task failed')
, ('60496','0','0','伸臂雷达探测,横向上调整对准超时,进行外部取货任务失败','00','AGV',b'1','Arm radar detection, lateral adjustment alignment timeout, external retrieval task failed')
, ('60497','0','0','伸臂机故障中断,触发伸臂左支撑脚探测阻碍物,进行上部机构复位任务失败','00','AGV',b'1','Arm mechanism interruption, triggered obstruction detection on left support leg, upper mechanism reset task failed')
, ('60498','0','0','伸臂机故障中断,触发伸臂左支撑脚探测阻碍物,进行外部取货任务失败','00','AGV',b'1','Arm mechanism interruption, triggered obstruction detection on left support leg, external retrieval task failed')
, ('60499','0','0','底盘行驶错误,超时120秒,进行底盘前进任务失败','00','AGV',b'1','Chassis movement error, 120-second timeout, forward movement task failed')
, ('60500','0','0','底盘行驶错误,超时120秒,进行底盘后退任务失败','00','AGV',b'1','Chassis movement error, 120-second timeout, reverse movement task failed')
, ('60501','0','0','伸臂机故障中断,触发伸臂左支撑脚探测阻碍物,进行外部放货任务失败','00','AGV',b'1','Arm mechanism interruption, triggered obstruction detection on left support leg, external placement task failed')
, ('60502','0','0','伸臂机故障中断,触发伸臂右支撑脚探测阻碍物,进行上部机构复位任务失败','00','AGV',b'1','Arm mechanism interruption, triggered obstruction detection on right support leg, upper mechanism reset task failed')
, ('60503','0','0','伸臂机故障中断,触发伸臂右支撑脚探测阻碍物,进行外部取货任务失败','00','AGV',b'1','Arm mechanism interruption, triggered obstruction detection on right support leg, external retrieval task failed')
, ('60504','0','0','伸臂机故障中断,触发伸臂右支撑脚探测阻碍物,进行外部放货任务失败','00','AGV',b'1','Arm mechanism interruption, triggered obstruction detection on right support leg, external placement task failed')
, ('60505','0','0','底盘行驶错误,伸臂机未能完成收回,进行底盘旋转任务失败','00','AGV',b'1','Chassis movement error, arm retraction incomplete, rotation task failed')
, ('60506','0','0','底盘行驶错误,伸臂机未能完成收回,进行底盘前进任务失败','00','AGV',b'1','Chassis movement error, arm retraction incomplete, forward movement task failed')
, ('60507','0','0','底盘行驶错误,伸臂机未能完成收回,进行底盘后退任务失败','00','AGV',b'1','Chassis movement error, arm retraction incomplete, reverse movement task failed')
, ('60508','0','0','定位切换QR模式时,复位ODOM失败,进行切换定位模式任务失败','00','AGV',b'1','Localization mode switch to QR failed due to ODOM reset failure')
, ('60509','0','0','定位切换SLAM模式时,超时,进行切换定位模式任务失败','00','AGV',b'1','SLAM mode switch timeout during localization mode transition')
, ('60510','0','0','定位切换SLAM模式时,繁忙,进行切换定位模式任务失败','00','AGV',b'1','SLAM mode switch denied due to system busy state')
, ('60511','0','0','定位切换SLAM模式时,不允再次切换SLAM模式,进行切换定位模式任务失败','00','AGV',b'1','SLAM mode re-switch prohibited during localization transition')
, ('60512','0','0','定位切换SLAM模式时,定位失败,进行切换定位模式任务失败','00','AGV',b'1','SLAM mode switch failed due to localization failure')
, ('60513','0','0','定位切换SLAM模式时,坐标错误,进行切换定位模式任务失败','00','AGV',b'1','SLAM mode switch aborted due to coordinate error')
, ('60514','0','0','定位切换QR模式时,超时,进行切换定位模式任务失败','00','AGV',b'1','QR mode switching timeout during localization transition')
, ('60515','0','0','定位切换QR模式时,繁忙,进行切换定位模式任务失败','00','AGV',b'1','QR mode switching denied due to system busy state')
, ('60516','0','0','定位切换QR模式时,不允再次切换QR模式,进行切换定位模式任务失败','00','AGV',b'1','QR mode re-switch prohibited during localization transition')
, ('60517','0','0','定位切换QR模式时,坐标错误,进行切换定位模式任务失败','00','AGV',b'1','QR mode switch aborted due to coordinate error')
, ('60518','0','0','举升机升降失败,举升高度异常,进行复位动作任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during reset operation')
, ('60519','0','0','举升机升降失败,举升高度异常,进行预备动作任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during preparation action')
, ('60520','0','0','举升机升降失败,举升高度异常,进行外部取货任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during external retrieval')
, ('60521','0','0','举升机升降失败,举升高度异常,进行外部放货任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during external placement')
, ('60522','0','0','举升机升降失败,举升高度异常,进行内部取货任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during internal retrieval')
, ('60523','0','0','举升机升降失败,举升高度异常,进行内部放货任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during internal placement')
, ('60524','0','0','举升机升降失败,举升高度异常,进行扫描货箱任务失败','00','AGV',b'1','Lifting mechanism failure, height anomaly during cargo scanning')
, ('60525','0','0','旋转机朝向失败,朝向角度异常,进行预备动作任务失败','00','AGV',b'1','Orientation mechanism failure, angle anomaly during preparation action')
, ('60526','0','0','旋转机朝向失败,朝向角度异常,进行外部取货任务失败','00','AGV',b'1','Orientation mechanism failure, angle anomaly during external retrieval')
, ('60527','0','0','旋转机朝向失败,朝向角度异常,进行外部放货任务失败','00','AGV',b'1','Orientation mechanism failure, angle anomaly during external placement')
, ('60528','0','0','旋转机朝向失败,朝向角度异常,进行内部取货任务失败','00','AGV',b'1','Orientation mechanism failure, angle anomaly during internal retrieval')
, ('60529','0','0','旋转机朝向失败,朝向角度异常,进行内部放货任务失败','00','AGV',b'1','Orientation mechanism failure, angle anomaly during internal placement')
, ('60530','0','0','旋转机朝向失败,朝向角度异常,进行扫描货箱任务失败','00','AGV',b'1','Orientation mechanism failure, angle anomaly during cargo scanning')
, ('60531','0','0','伸臂机收缩失败,伸臂距离异常,进行外部取货任务失败','00','AGV',b'1','Arm retraction failure, extension anomaly during external retrieval')
, ('60532','0','0','伸臂机收缩失败,伸臂距离异常,进行外部放货任务失败','00','AGV',b'1','Arm retraction failure, extension anomaly during external placement')
, ('60533','0','0','伸臂机收缩失败,伸臂距离异常,进行内部取货任务失败','00','AGV',b'1','Arm retraction failure, extension anomaly during internal retrieval')
, ('60534','0','0','伸臂机收缩失败,伸臂距离异常,进行内部放货任务失败','00','AGV',b'1','Arm retraction failure, extension anomaly during internal placement')
, ('60535','0','0','调宽机调宽失败,伸臂距离异常,进行外部取货任务失败','00','AGV',b'1','Width adjustment failure, extension anomaly during external retrieval')
, ('60536','0','0','调宽机调宽失败,伸臂距离异常,进行外部放货任务失败','00','AGV',b'1','Width adjustment failure, extension anomaly during external placement')
, ('60537','0','0','调宽机调宽失败,伸臂距离异常,进行内部取货任务失败','00','AGV',b'1','Width adjustment failure, extension anomaly during internal retrieval')
, ('60538','0','0','调宽机调宽失败,伸臂距离异常,进行内部放货任务失败','00','AGV',b'1','Width adjustment failure, extension anomaly during internal placement')
, ('60539','0','0','举升机故障中断,触发举升安全控制器失效,进行上部机构复位任务失败','00','AGV',b'1','Lifting mechanism interruption, safety controller failure triggered, upper mechanism reset operation failed')
, ('60540','0','0','举升机故障中断,触发举升安全控制器失效,进行预备动作任务失败','00','AGV',b'1','Lifting mechanism interruption, safety controller failure triggered, preparation action failed')
, ('60541','0','0','举升机故障中断,触发举升安全控制器失效,进行外部取货任务失败','00','AGV',b'1','Lifting mechanism interruption, safety controller failure triggered, external retrieval task failed')
, ('60542','0','0','举升机故障中断,触发举升安全控制器失效,进行外部放货任务失败','00','AGV',b'1','Lifting mechanism interruption, safety controller failure triggered, external placement task failed')
, ('60543','0','0','伸臂机收叉失败,伸臂距离异常,进行复位任务失败','00','AGV',b'1','Arm retraction failure, extension anomaly detected, reset operation failed')
, ('60544','0','0','伸臂机收叉失败,伸臂距离异常,进行预备动作任务失败','00','AGV',b'1','Arm retraction failure, extension anomaly detected, preparation action failed')
, ('60545','0','0','抱叉出叉前,检查到库位没有货物,进行外部取货任务失败','00','AGV',b'1','Clamp mechanism extension aborted, no cargo detected in target location, external retrieval task failed')
, ('60546','0','0','抱叉出叉前,检查到库位有货物,进行外部放货任务失败','00','AGV',b'1','Clamp mechanism extension aborted, cargo presence detected in target location, external placement task failed');
""".trim()

    /**
     * Writes one record to the root Influx table, tagged with this object's simple class name and
     * the method name the caller passes. msg defaults to "called" when only the method is given.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    /**
     * Returns the delete and the insert in execution order, delete first. A caller that applies
     * this list instead of calling run() gets the same replace-the-range effect.
     */
    override fun ddl(): List<String> {
        return listOf(sqlDeleteData, sqlInsertData)
    }

    /**
     * Runs the delete and then the insert, and does not read the tables map. Each statement has
     * its own runCatching, so a failed delete does not stop the insert, and neither failure is
     * rethrown. The method returns normally either way, so only the log shows whether a statement
     * failed.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Local helper that sets the method name to "run" for every log entry written below.
        fun runLog(msg: Any?) = log("run", msg)
        // The order matters: if the insert ran first, the delete would then remove the rows it had
        // just added.
        for (sql in arrayOf(sqlDeleteData, sqlInsertData)) {
            // execute() sends the SQL text with no bind parameters, and runCatching turns any
            // thrown error into a failed Result.
            runCatching { jdbc.execute(sql) }.onFailure {
                // Only the exception message is logged, prefixed with WARNING, and the loop then
                // moves on to the next statement.
                runLog("WARNING ${it?.message}")
            }
        }
    }
}
