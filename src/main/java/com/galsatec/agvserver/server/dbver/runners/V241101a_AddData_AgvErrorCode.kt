/*
 * Seeds the agv_error_code table with 64 error definitions, each having a Chinese and an English
 * description, as one database patch step. The whole change is a single multi-row INSERT IGNORE
 * statement kept in one property. ddl() hands that statement back as a one-element list, and run()
 * executes the same string through a JdbcTemplate. A failure inside run() is written to the Influx
 * log and not rethrown, so the caller sees the step complete either way.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * A Kotlin object, so there is one instance per class loader; its only state is the read-only SQL
 * string, which ddl() and run() share without either one changing it.
 */
object V241101a_AddData_AgvErrorCode : IPatchRunner {

    /**
     * Every row carries the same type_code 0, level_code 0, item_code '00', sender 'AGV' and
     * showflag 1; only error_code and the two descriptions differ. The codes run from 60433
     * through 60494, then jump to 60499 and 60500, which gives 62 plus 2, or 64, rows. INSERT
     * IGNORE is MySQL/MariaDB syntax: a row that would duplicate an existing unique key is skipped
     * instead of failing the whole statement, so running the patch a second time adds nothing and
     * raises no error for those rows. trim() strips the leading newline and trailing indentation,
     * but the closing semicolon stays in the text sent to the driver.
     */
    val sqlInsert60433to60500 = """
INSERT IGNORE INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender,showflag,error_name_en) VALUES
 (60433,0,0,'伸臂机故障中断,没有收叉到指定位置,进行外部取货任务失败','00','AGV',1,'Arm machine fault interrupted, fork not retracted to specified position, external pickup task failed'),
 (60434,0,0,'伸臂机收叉失败,没有收叉到指定位置,进行外部放货任务失败','00','AGV',1,'Arm machine fork retraction failed, fork not retracted to specified position, external delivery task failed'),
 (60435,0,0,'伸臂机收叉失败,没有收叉到指定位置,进行内部取货任务失败','00','AGV',1,'Arm machine fork retraction failed, fork not retracted to specified position, internal pickup task failed'),
 (60436,0,0,'伸臂机收叉失败,没有收叉到指定位置,进行内部放货任务失败','00','AGV',1,'Arm machine fork retraction failed, fork not retracted to specified position, internal delivery task failed'),
 (60437,0,0,'可调宽机繁忙,进行上部机构复位任务失败','00','AGV',1,'The adjustable-width machine is busy, the task to reset the upper mechanism failed.'),
 (60438,0,0,'可调宽机繁忙,进行外部取货任务失败','00','AGV',1,' The adjustable-width machine is busy, the external pick-up task failed'),
 (60439,0,0,'可调宽机繁忙,进行外部放货任务失败','00','AGV',1,'The adjustable-width machine is busy, the external delivery task failed'),
 (60440,0,0,'可调宽机繁忙,进行内部取货任务失败','00','AGV',1,'The adjustable-width machine is busy, the internal pick-up task failed'),
 (60441,0,0,'可调宽机繁忙,进行内部放货任务失败','00','AGV',1,'The adjustable-width machine is busy, the internal delivery task failed'),
 (60442,0,0,'可调宽机初始化失败,进行上部机构复位任务失败','00','AGV',1,'The initialization of the adjustable-width machine failed, the task to reset the upper mechanism failed'),
 (60443,0,0,'可调宽机超时,进行上部机构复位任务失败','00','AGV',1,'The adjustable-width machine timed out, the task to reset the upper mechanism failed'),
 (60444,0,0,'可调宽机超时,进行外部取货任务失败','00','AGV',1,'The adjustable-width machine timed out, the external pick-up task failed'),
 (60445,0,0,'可调宽机超时,进行外部放货任务失败','00','AGV',1,'The adjustable-width machine timed out, the external delivery task failed'),
 (60446,0,0,'可调宽机超时,进行内部取货任务失败','00','AGV',1,'The adjustable-width machine timed out, the internal pick-up task failed'),
 (60447,0,0,'可调宽机超时,进行内部放货任务失败','00','AGV',1,'The adjustable-width machine timed out, the internal delivery task failed'),
 (60448,0,0,'可调宽机故障中断,触发急停,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, emergency stop triggered, upper mechanism reset task failed'),
 (60449,0,0,'可调宽机故障中断,触发急停,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, emergency stop triggered, external pick-up task failed'),
 (60450,0,0,'可调宽机故障中断,触发急停,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, emergency stop triggered, external delivery task failed'),
 (60451,0,0,'可调宽机故障中断,触发急停,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, emergency stop triggered, internal pick-up task failed'),
 (60452,0,0,'可调宽机故障中断,触发急停,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, emergency stop triggered, internal delivery task failed'),
 (60453,0,0,'可调宽机故障中断,触发插销锁,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, pin lock triggered, upper mechanism reset task failed'),
 (60454,0,0,'可调宽机故障中断,触发插销锁,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, pin lock triggered, external pick-up task failed'),
 (60455,0,0,'可调宽机故障中断,触发插销锁,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, pin lock triggered, external delivery task failed'),
 (60456,0,0,'可调宽机故障中断,触发插销锁,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, pin lock triggered, internal pick-up task failed'),
 (60457,0,0,'可调宽机故障中断,触发插销锁,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, pin lock triggered, internal delivery task failed'),
 (60458,0,0,'可调宽机故障中断,触发限位,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, limit switch triggered, upper mechanism reset task failed'),
 (60459,0,0,'可调宽机故障中断,触发限位,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, limit switch triggered, external pick-up task failed'),
 (60460,0,0,'可调宽机故障中断,触发限位,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, limit switch triggered, external delivery task failed'),
 (60461,0,0,'可调宽机故障中断,触发限位,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, limit switch triggered, internal pick-up task failed'),
 (60462,0,0,'可调宽机故障中断,触发限位,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, limit switch triggered, internal delivery task failed'),
 (60463,0,0,'可调宽机故障中断,触发触边,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, edge trigger activated, upper mechanism reset task failed'),
 (60464,0,0,'可调宽机故障中断,触发触边,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, edge trigger activated, external pick-up task failed'),
 (60465,0,0,'可调宽机故障中断,触发触边,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, edge trigger activated, external delivery task failed'),
 (60466,0,0,'可调宽机故障中断,触发触边,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, edge trigger activated, internal pick-up task failed'),
 (60467,0,0,'可调宽机故障中断,触发触边,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, edge trigger activated, internal delivery task failed'),
 (60468,0,0,'可调宽机故障中断,触发关机,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, shutdown triggered, upper mechanism reset task failed'),
 (60469,0,0,'可调宽机故障中断,触发关机,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, shutdown triggered, external pick-up task failed'),
 (60470,0,0,'可调宽机故障中断,触发关机,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, shutdown triggered, external delivery task failed'),
 (60471,0,0,'可调宽机故障中断,触发关机,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, shutdown triggered, internal pick-up task failed'),
 (60472,0,0,'可调宽机故障中断,触发关机,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, shutdown triggered, internal delivery task failed'),
 (60473,0,0,'可调宽机故障中断,触发钥匙锁,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, key lock triggered, upper mechanism reset task failed'),
 (60474,0,0,'可调宽机故障中断,触发钥匙锁,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, key lock triggered, external pick-up task failed'),
 (60475,0,0,'可调宽机故障中断,触发钥匙锁,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, key lock triggered, external delivery task failed'),
 (60476,0,0,'可调宽机故障中断,触发钥匙锁,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, key lock triggered, internal pick-up task failed'),
 (60477,0,0,'可调宽机故障中断,触发钥匙锁,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, key lock triggered, internal delivery task failed'),
 (60478,0,0,'可调宽机故障中断,进行上部机构复位任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, upper mechanism reset task failed'),
 (60479,0,0,'可调宽机故障中断,进行外部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, external pick-up task failed'),
 (60480,0,0,'可调宽机故障中断,进行外部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, external delivery task failed'),
 (60481,0,0,'可调宽机故障中断,进行内部取货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, internal pick-up task failed'),
 (60482,0,0,'可调宽机故障中断,进行内部放货任务失败','00','AGV',1,'Adjustable-width machine fault interrupted, internal delivery task failed'),
 (60483,0,0,'可调宽目标宽度超范围,进行外部取货任务失败','00','AGV',1,'Target width of adjustable-width machine exceeds range, external pick-up task failed'),
 (60484,0,0,'可调宽目标宽度超范围,进行外部放货任务失败','00','AGV',1,'Target width of adjustable-width machine exceeds range, external delivery task failed'),
 (60485,0,0,'可调宽目标宽度超范围,进行内部取货任务失败','00','AGV',1,'Target width of adjustable-width machine exceeds range, internal pick-up task failed'),
 (60486,0,0,'可调宽目标宽度超范围,进行内部放货任务失败','00','AGV',1,'Target width of adjustable-width machine exceeds range, internal delivery task failed'),
 (60487,0,0,'底盘不在工作中,进行取消直行任务失败','00','AGV',1,'Chassis not in operation, cancel straight movement task failed'),
 (60488,0,0,'底盘不在直行过程遇障碍物中,进行取消直行任务失败','00','AGV',1,'Chassis not in straight movement process when encountering obstacles, cancel straight movement task failed'),
 (60489,0,0,'底盘取消直行错误,进行取消直行任务失败','00','AGV',1,'Chassis cancel straight movement error, cancel straight movement task failed'),
 (60490,0,0,'探测货物3D相机未识别结果,进行外部取货任务失败','00','AGV',1,'3D camera for cargo detection did not recognize results, external pick-up task failed'),
 (60491,0,0,'伸臂雷达探测出错,进行外部放货任务失败','00','AGV',1,'Reach arm radar detection error, external delivery task failed'),
 (60492,0,0,'伸臂雷达探测繁忙,进行外部放货任务失败','00','AGV',1,'Reach arm radar detection busy, external delivery task failed'),
 (60493,0,0,'伸臂雷达探测超时,进行外部放货任务失败','00','AGV',1,'Reach arm radar detection timeout, external delivery task failed'),
 (60494,0,0,'伸臂机出叉失败,出叉过程没有检查到货箱存在,进行外部取货任务失败','00','AGV',1,'Reach arm extension failed, pallet not detected during extension, external pick-up task failed'),
 (60499,0,0,'底盘行驶错误,超时120秒,进行底盘前进任务失败','00','AGV',1,'Chassis movement error, timeout after 120 seconds, forward movement task failed'),
 (60500,0,0,'底盘行驶错误,超时120秒,进行底盘后退任务失败','00','AGV',1,'Chassis movement error, timeout after 120 seconds, backward movement task failed');
    """.trim()

    /**
     * Wraps the shared Influx logger so each entry from this patch has the same fixed arguments;
     * with no message given, it logs the text "called".
     */
    private fun log(method: String, msg: Any = "called") {
        // javaClass.simpleName for this object is the object's own name, so entries can be traced
        // back to this patch. The InfluxTable.root target and the -1L argument are passed through
        // exactly as written.
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * Returns the same statement that run() executes, as a list with exactly one entry. It reads
     * the stored string and does not touch the database.
     */
    override fun ddl(): List<String> {
        // Any further statement for this patch has to be added both here and to the array in
        // run(), since the two lists are built separately.
        return listOf(
            sqlInsert60433to60500
        )
    }

    /**
     * Executes each statement on its own through JdbcTemplate, with no transaction set up here.
     * The tables map is accepted to satisfy the interface but is not read.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Local shorthand that fixes the method label to "run" so the failure branch only has to
        // supply the message.
        fun _log(msg: Any) = log("run", msg)

        // a failing statement is only logged, the patch goes on
        arrayOf(sqlInsert60433to60500).forEach { sql ->
            runCatching {
                // JdbcTemplate.execute runs the raw SQL with no parameters, and Spring reports any
                // failure as a DataAccessException, which runCatching catches. Because all 64 rows
                // sit in one statement, an error such as a missing table or column stops the whole
                // insert rather than a single row; duplicate keys do not cause a failure, because
                // INSERT IGNORE skips them.
                jdbc.execute(sql)
            }.onFailure {
                // The log line is "WARNING " followed by the exception message. If the exception
                // has no message, the string template prints "null". Nothing is rethrown, so a
                // failed insert still lets run() return normally.
                _log("WARNING ${it.message}")
            }
        }
    }

}
