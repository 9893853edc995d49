/*
 * Patches the AGV error-code and translation tables with a fixed set of MySQL statements. ddl()
 * lists six statements in the order they have to run: rename codes 60000–60017, clear and refill
 * the 60547–60620 block, add Chinese texts to sys_i18n, then fill the English and Japanese columns
 * of those rows. run() passes the whole list to JdbcTemplate as one batch and sends any failure to
 * InfluxLogger as a warning instead of throwing. The object holds no state beyond the SQL strings,
 * so a repeated call to run submits exactly the same statements again.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * As a Kotlin object, its SQL properties are initialized once, when the object is first accessed,
 * so they are already set by the time ddl() or run() reads them.
 */
object V250814a_AddData_AgvErrorCode : IPatchRunner {
    /**
     * The order matters: the delete has to come before the INSERT IGNORE of the same codes, and
     * the sys_i18n insert has to come before the en and jp updates, because those updates find
     * their rows by the cn text that the insert creates.
     */
    override fun ddl() = listOf(sql1Update60000,sql2Delete60547,sql3Insert60547,sql4InsertI18n,
        sql5UpdateEn,sql6UpdateJP)

    /**
     * Every message goes to the root Influx table tagged with this object's simple class name and
     * the calling method's name; when no msg is given, the text "called" is logged.
     */
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * Failures never leave this method. Each one is caught and written to the log, so the caller
     * gets no exception even if a statement in the batch was rejected.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Local shorthand that fixes the method tag to "run", so each warning below is attributed
        // to this method.
        fun _log(msg: Any) = log("run", msg)
        for (sql in ddl()) {
            // each pass submits the whole script as one batch
            val result = runCatching {
                // The spread turns the list into the vararg form of JdbcTemplate.batchUpdate,
                // which sends the six statements in list order as a single JDBC batch, so the
                // ordering set in ddl() is kept.
                jdbc.batchUpdate(*ddl().toTypedArray())
            }
            // runCatching swallows the exception. Only its message is logged, prefixed with
            // WARNING, and when the exception has no message the template prints "null".
            if (result.isFailure) {
                _log("WARNING ${result.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * The CASE sets one name per code from 60000 to 60017, and ELSE error_name leaves any other
     * row unchanged. The WHERE clause limits the update to that range, so rows outside it are not
     * touched. Because this is an update only, a code in the range that has no row yet stays
     * absent: for example, if 60016 is missing from the table, no row for it is created.
     */
    val sql1Update60000 = """
update agv_error_code set error_name = case 
    when error_code = 60000 then '未知错误'
    when error_code = 60001 then '任务繁忙,不能进行底盘旋转任务'
    when error_code = 60002 then '任务繁忙,不能进行底盘前进任务'
    when error_code = 60003 then '任务繁忙,不能进行底盘后退任务'
    when error_code = 60004 then '任务繁忙,不能进行寻零任务'
    when error_code = 60005 then '任务繁忙,不能进行预备动作任务'
    when error_code = 60006 then '任务繁忙,不能进行外部取货任务'
    when error_code = 60007 then '任务繁忙,不能进行外部放货任务'
    when error_code = 60008 then '任务繁忙,不能进行内部取货任务'
    when error_code = 60009 then '任务繁忙,不能进行内部放货任务'
    when error_code = 60010 then '任务繁忙,不能进行扫描货箱任务'
    when error_code = 60011 then '任务繁忙,不能进行充电控制任务'
    when error_code = 60012 then '任务繁忙,不能进行换电准备任务'
    when error_code = 60013 then '任务繁忙,不能进行声灯告警任务'
    when error_code = 60014 then '任务繁忙,不能进行设置储位任务'
    when error_code = 60015 then '任务繁忙,不能进行切换定位模式任务'
    when error_code = 60016 then '任务繁忙,不能进行重设坐标任务'
    when error_code = 60017 then '底盘繁忙,不能进行底盘旋转任务'
    else error_name end
where
    error_code between 60000 and 60017;""".trimIndent()

    /**
     * Clears the whole range 60547–60620 before the insert below, so the INSERT IGNORE writes
     * these codes with the names given here instead of skipping them over rows already present.
     * The insert covers only 60547–60559 and 60600–60620, so rows from 60560 to 60599 are removed
     * and not put back.
     */
    val sql2Delete60547 = "delete from agv_error_code where error_code between 60547 and 60620"
    /**
     * MySQL's INSERT IGNORE skips any row that would break a unique key instead of failing the
     * statement. Since the preceding delete has just emptied this range, these rows normally go in
     * as listed. The blank lines inside the VALUES list are whitespace within the SQL and do not
     * split the statement.
     */
    val sql3Insert60547 = """
INSERT IGNORE INTO agv_error_code (error_code,error_name) VALUES
	 (60547,'伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部取货任务失败'),
	 (60548,'伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部取货任务失败'),
	 (60549,'伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部放货任务失败'),
	 (60550,'伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部放货任务失败'),
	 (60551,'伸臂机繁忙,进行预备动作任务失败'),
	 (60552,'伸臂机超时,进行预备动作任务失败'),
	 (60553,'伸臂机故障中断,触发急停,进行预备动作任务失败'),
	 (60554,'伸臂机故障中断,触发插销锁,进行预备动作任务失败'),
	 (60555,'伸臂机故障中断,触发限位,进行预备动作任务失败'),
	 (60556,'伸臂机故障中断,触发安全触边,进行预备动作任务失败'),

	 (60557,'伸臂机故障中断,触发关机中,进行预备动作任务失败'),
	 (60558,'伸臂机故障中断,触发钥匙锁,进行预备动作任务失败'),
	 (60559,'伸臂机故障中断,进行预备动作任务失败'),
	 (60600,'抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行上部机构复位任务失败'),
	 (60601,'抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行上部机构复位任务失败'),
	 (60602,'伸臂目标距离超范围,进行外部取货任务失败,进行上部机构复位任务失败'),
	 (60603,'伸臂目标距离超范围,进行外部取货任务失败,进行预备动作任务失败'),
	 (60604,'抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行预备动作任务失败'),
	 (60605,'抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行预备动作任务失败'),
	 (60606,'上电失败,进行复位任务失败'),

	 (60607,'应急充电打开,进行复位任务失败'),
	 (60608,'电池充电中,或继电器打开,进行复位任务失败'),
	 (60609,'初始化轮子失败,进行复位任务失败'),
	 (60610,'未对准地码,进行复位任务失败'),
	 (60611,'钥匙扭到手动,进行复位任务失败'),
	 (60612,'机器上锁(急停,触边,关机中,钥匙锁-维护),进行复位任务失败'),
	 (60613,'伸臂雷达探测货架横梁出错,进行外部放货任务失败'),
	 (60614,'伸臂雷达探测,车体朝向上调整对准超时,进行外部放货任务失败'),
	 (60615,'伸臂雷达探测,车体前后方向上调整对准超时,进行外部放货任务失败'),
	 (60616,'抱叉出叉过程,检查到库位不存在料箱,进行外部取货任务失败'),
	 (60617,'抱叉收叉过程,检查到库位不存在料箱,进行外部放货任务失败'),
	 (60618,'抱叉出叉过程,检查到背篓不存在料箱,进行内部取货任务失败'),
	 (60619,'抱叉收叉过程,检查到背篓不存在料箱,进行内部放货任务失败'),
	 (60620,'充电桩强充开关打开,进行充电开启任务失败');
""".trim()


    /**
     * Adds one sys_i18n row per Chinese text, setting only cn. The en and jp columns are filled
     * afterwards by the two updates that match on cn. With INSERT IGNORE, a text that would break
     * a unique key on the table is skipped rather than aborting the batch. Besides error names
     * from the insert above, the list holds two maintenance reminders and the name of code 60004.
     */
    val sql4InsertI18n = """
insert ignore into sys_i18n(cn) values
    ('请及时季度保养'),
    ('请及时半年度保养'),
    ('任务繁忙,不能进行寻零任务'),
    ('伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部取货任务失败'),
    ('伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部取货任务失败'),
    ('伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部放货任务失败'),
    ('伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部放货任务失败'),
    ('伸臂机繁忙,进行预备动作任务失败'),
    ('伸臂机超时,进行预备动作任务失败'),
    ('伸臂机故障中断,触发急停,进行预备动作任务失败'),
    ('伸臂机故障中断,触发插销锁,进行预备动作任务失败'),
    ('伸臂机故障中断,触发限位,进行预备动作任务失败'),
    ('伸臂机故障中断,触发安全触边,进行预备动作任务失败'),
    ('伸臂机故障中断,触发关机中,进行预备动作任务失败'),
    ('伸臂机故障中断,进行预备动作任务失败'),
    ('抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行上部机构复位任务失败'),
    ('抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行上部机构复位任务失败'),
    ('伸臂目标距离超范围,进行外部取货任务失败,进行上部机构复位任务失败'),
    ('伸臂目标距离超范围,进行外部取货任务失败,进行预备动作任务失败'),
    ('抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行预备动作任务失败'),
    ('抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行预备动作任务失败'),
    ('上电失败,进行复位任务失败'),
    ('应急充电打开,进行复位任务失败'),
    ('电池充电中,或继电器打开,进行复位任务失败'),
    ('初始化轮子失败,进行复位任务失败'),
    ('未对准地码,进行复位任务失败'),
    ('钥匙扭到手动,进行复位任务失败'),
    ('机器上锁(急停,触边,关机中,钥匙锁-维护),进行复位任务失败'),
    ('伸臂雷达探测货架横梁出错,进行外部放货任务失败'),
    ('伸臂雷达探测,车体朝向上调整对准超时,进行外部放货任务失败'),
    ('伸臂雷达探测,车体前后方向上调整对准超时,进行外部放货任务失败'),
    ('抱叉出叉过程,检查到库位不存在料箱,进行外部取货任务失败'),
    ('抱叉收叉过程,检查到库位不存在料箱,进行外部放货任务失败'),
    ('抱叉出叉过程,检查到背篓不存在料箱,进行内部取货任务失败'),
    ('抱叉收叉过程,检查到背篓不存在料箱,进行内部放货任务失败'),
    ('充电桩强充开关打开,进行充电开启任务失败');
""".trim()

    /**
     * The CASE on cn maps each Chinese text to its English text, and ELSE en keeps the current
     * value. The IN list has to name the same strings as the WHEN branches: a text missing from IN
     * is never reached, and one missing from the CASE keeps its old en. For example, every row
     * whose cn is '上电失败,进行复位任务失败' gets en 'Power-on failure: Reset task failed'.
     */
    val sql5UpdateEn = """
UPDATE sys_i18n
SET en = CASE cn
    WHEN '请及时季度保养' THEN 'Quarterly maintenance required'
    WHEN '请及时半年度保养' THEN 'Semi-annual maintenance required'
    WHEN '任务繁忙,不能进行寻零任务' THEN 'Task busy, zero calibration task aborted'
    WHEN '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部取货任务失败' THEN 'Arm mechanism fault: Left arm collision during external pickup task failed'
    WHEN '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部取货任务失败' THEN 'Arm mechanism fault: Right arm collision during external pickup task failed'
    WHEN '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部放货任务失败' THEN 'Arm mechanism fault: Left arm collision during external placement task failed'
    WHEN '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部放货任务失败' THEN 'Arm mechanism fault: Right arm collision during external placement task failed'
    WHEN '伸臂机繁忙,进行预备动作任务失败' THEN 'Arm mechanism busy: Preparation task failed'
    WHEN '伸臂机超时,进行预备动作任务失败' THEN 'Arm mechanism timeout: Preparation task failed'
    WHEN '伸臂机故障中断,触发急停,进行预备动作任务失败' THEN 'Arm mechanism fault: Emergency stop triggered during preparation task failed'
    WHEN '伸臂机故障中断,触发插销锁,进行预备动作任务失败' THEN 'Arm mechanism fault: Pin lock engaged during preparation task failed'
    WHEN '伸臂机故障中断,触发限位,进行预备动作任务失败' THEN 'Arm mechanism fault: Limit switch triggered during preparation task failed'
    WHEN '伸臂机故障中断,触发安全触边,进行预备动作任务失败' THEN 'Arm mechanism fault: Safety bumper triggered during preparation task failed'
    WHEN '伸臂机故障中断,触发关机中,进行预备动作任务失败' THEN 'Arm mechanism fault: Shutdown activated during preparation task failed'
    WHEN '伸臂机故障中断,进行预备动作任务失败' THEN 'Arm mechanism fault: Preparation task failed'
    WHEN '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行上部机构复位任务失败' THEN 'Fork mechanism conflict: Container detected in fork but storage empty; upper mechanism reset task failed'
    WHEN '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行上部机构复位任务失败' THEN 'Fork mechanism conflict: No container in fork but storage occupied; upper mechanism reset task failed'
    WHEN '伸臂目标距离超范围,进行外部取货任务失败,进行上部机构复位任务失败' THEN 'Arm target distance out of range: External pickup and upper mechanism reset tasks failed'
    WHEN '伸臂目标距离超范围,进行外部取货任务失败,进行预备动作任务失败' THEN 'Arm target distance out of range: External pickup and preparation tasks failed'
    WHEN '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行预备动作任务失败' THEN 'Fork mechanism conflict: Container detected in fork but storage empty; preparation task failed'
    WHEN '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行预备动作任务失败' THEN 'Fork mechanism conflict: No container in fork but storage occupied; preparation task failed'
    WHEN '上电失败,进行复位任务失败' THEN 'Power-on failure: Reset task failed'
    WHEN '应急充电打开,进行复位任务失败' THEN 'Emergency charging activated: Reset task failed'
    WHEN '电池充电中,或继电器打开,进行复位任务失败' THEN 'Battery charging or relay engaged: Reset task failed'
    WHEN '初始化轮子失败,进行复位任务失败' THEN 'Wheel initialization failed: Reset task failed'
    WHEN '未对准地码,进行复位任务失败' THEN 'Ground code misalignment: Reset task failed'
    WHEN '钥匙扭到手动,进行复位任务失败' THEN 'Manual mode key engaged: Reset task failed'
    WHEN '机器上锁(急停,触边,关机中,钥匙锁-维护),进行复位任务失败' THEN 'Machine locked (emergency stop/bumper/shutdown/maintenance key): Reset task failed'
    WHEN '伸臂雷达探测货架横梁出错,进行外部放货任务失败' THEN 'Arm radar detected shelf beam error: External placement task failed'
    WHEN '伸臂雷达探测,车体朝向上调整对准超时,进行外部放货任务失败' THEN 'Arm radar alignment timeout in body orientation: External placement task failed'
    WHEN '伸臂雷达探测,车体前后方向上调整对准超时,进行外部放货任务失败' THEN 'Arm radar alignment timeout in longitudinal direction: External placement task failed'
    WHEN '抱叉出叉过程,检查到库位不存在料箱,进行外部取货任务失败' THEN 'Fork extension detected empty storage: External pickup task failed'
    WHEN '抱叉收叉过程,检查到库位不存在料箱,进行外部放货任务失败' THEN 'Fork retraction detected empty storage: External placement task failed'
    WHEN '抱叉出叉过程,检查到背篓不存在料箱,进行内部取货任务失败' THEN 'Fork extension detected empty backpack: Internal pickup task failed'
    WHEN '抱叉收叉过程,检查到背篓不存在料箱,进行内部放货任务失败' THEN 'Fork retraction detected empty backpack: Internal placement task failed'
    WHEN '充电桩强充开关打开,进行充电开启任务失败' THEN 'Charging pile forced-charge switch engaged: Charging initiation task failed'
    ELSE en
END
WHERE cn IN (
    '请及时季度保养',
    '请及时半年度保养',
    '任务繁忙,不能进行寻零任务',
    '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部取货任务失败',
    '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部取货任务失败',
    '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部放货任务失败',
    '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部放货任务失败',
    '伸臂机繁忙,进行预备动作任务失败',
    '伸臂机超时,进行预备动作任务失败',
    '伸臂机故障中断,触发急停,进行预备动作任务失败',
    '伸臂机故障中断,触发插销锁,进行预备动作任务失败',
    '伸臂机故障中断,触发限位,进行预备动作任务失败',
    '伸臂机故障中断,触发安全触边,进行预备动作任务失败',
    '伸臂机故障中断,触发关机中,进行预备动作任务失败',
    '伸臂机故障中断,进行预备动作任务失败',
    '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行上部机构复位任务失败',
    '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行上部机构复位任务失败',
    '伸臂目标距离超范围,进行外部取货任务失败,进行上部机构复位任务失败',
    '伸臂目标距离超范围,进行外部取货任务失败,进行预备动作任务失败',
    '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行预备动作任务失败',
    '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行预备动作任务失败',
    '上电失败,进行复位任务失败',
    '应急充电打开,进行复位任务失败',
    '电池充电中,或继电器打开,进行复位任务失败',
    '初始化轮子失败,进行复位任务失败',
    '未对准地码,进行复位任务失败',
    '钥匙扭到手动,进行复位任务失败',
    '机器上锁(急停,触边,关机中,钥匙锁-维护),进行复位任务失败',
    '伸臂雷达探测货架横梁出错,进行外部放货任务失败',
    '伸臂雷达探测,车体朝向上调整对准超时,进行外部放货任务失败',
    '伸臂雷达探测,车体前后方向上调整对准超时,进行外部放货任务失败',
    '抱叉出叉过程,检查到库位不存在料箱,进行外部取货任务失败',
    '抱叉收叉过程,检查到库位不存在料箱,进行外部放货任务失败',
    '抱叉出叉过程,检查到背篓不存在料箱,进行内部取货任务失败',
    '抱叉收叉过程,检查到背篓不存在料箱,进行内部放货任务失败',
    '充电桩强充开关打开,进行充电开启任务失败'
);
""".trim()

    /**
     * Same pattern as the English update, but it writes the jp column. It matches on exactly the
     * same cn strings, so a text added to the insert above needs a WHEN branch and an IN entry
     * here as well as in the English update. Otherwise its jp value stays as it was.
     */
    val sql6UpdateJP = """
UPDATE sys_i18n
SET jp = CASE cn
    WHEN '请及时季度保养' THEN '四半期メンテナンス要請'
    WHEN '请及时半年度保养' THEN '半期メンテナンス要請'
    WHEN '任务繁忙,不能进行寻零任务' THEN 'タスク混雑、ゼロ点校正不能'
    WHEN '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部取货任务失败' THEN 'アーム故障：左アーム衝突障害、外部ピックアップ失敗'
    WHEN '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部取货任务失败' THEN 'アーム故障：右アーム衝突障害、外部ピックアップ失敗'
    WHEN '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部放货任务失败' THEN 'アーム故障：左アーム衝突障害、外部設置失敗'
    WHEN '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部放货任务失败' THEN 'アーム故障：右アーム衝突障害、外部設置失敗'
    WHEN '伸臂机繁忙,进行预备动作任务失败' THEN 'アーム動作中：予備動作タスク失敗'
    WHEN '伸臂机超时,进行预备动作任务失败' THEN 'アームタイムアウト：予備動作タスク失敗'
    WHEN '伸臂机故障中断,触发急停,进行预备动作任务失败' THEN 'アーム故障：緊急停止作動、予備動作失敗'
    WHEN '伸臂机故障中断,触发插销锁,进行预备动作任务失败' THEN 'アーム故障：ピンロック作動、予備動作失敗'
    WHEN '伸臂机故障中断,触发限位,进行预备动作任务失败' THEN 'アーム故障：リミットスイッチ作動、予備動作失敗'
    WHEN '伸臂机故障中断,触发安全触边,进行预备动作任务失败' THEN 'アーム故障：安全バンパー作動、予備動作失敗'
    WHEN '伸臂机故障中断,触发关机中,进行预备动作任务失败' THEN 'アーム故障：シャットダウン作動、予備動作失敗'
    WHEN '伸臂机故障中断,进行预备动作任务失败' THEN 'アーム故障：予備動作タスク失敗'
    WHEN '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行上部机构复位任务失败' THEN 'フォーク矛盾：コンテナ有/保管空、上部機構リセット失敗'
    WHEN '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行上部机构复位任务失败' THEN 'フォーク矛盾：コンテナ無/保管占有、上部機構リセット失敗'
    WHEN '伸臂目标距离超范围,进行外部取货任务失败,进行上部机构复位任务失败' THEN 'アーム距離超過：外部ピックアップ＆上部機構リセット失敗'
    WHEN '伸臂目标距离超范围,进行外部取货任务失败,进行预备动作任务失败' THEN 'アーム距離超過：外部ピックアップ＆予備動作失敗'
    WHEN '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行预备动作任务失败' THEN 'フォーク矛盾：コンテナ有/保管空、予備動作失敗'
    WHEN '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行预备动作任务失败' THEN 'フォーク矛盾：コンテナ無/保管占有、予備動作失敗'
    WHEN '上电失败,进行复位任务失败' THEN '電源起動失敗：リセット不能'
    WHEN '应急充电打开,进行复位任务失败' THEN '緊急充電作動：リセット不能'
    WHEN '电池充电中,或继电器打开,进行复位任务失败' THEN '電池充電中/リレー作動：リセット不能'
    WHEN '初始化轮子失败,进行复位任务失败' THEN '車輪初期化失敗：リセット不能'
    WHEN '未对准地码,进行复位任务失败' THEN 'グラウンドコード不整合：リセット不能'
    WHEN '钥匙扭到手动,进行复位任务失败' THEN '手動モード切替：リセット不能'
    WHEN '机器上锁(急停,触边,关机中,钥匙锁-维护),进行复位任务失败' THEN '機械ロック中(緊急停止/バンパー/シャットダウン/保守鍵)：リセット不能'
    WHEN '伸臂雷达探测货架横梁出错,进行外部放货任务失败' THEN 'アームレーダー：棚梁検知異常、外部設置失敗'
    WHEN '伸臂雷达探测,车体朝向上调整对准超时,进行外部放货任务失败' THEN 'アームレーダー：車体姿勢調整タイムアウト、外部設置失敗'
    WHEN '伸臂雷达探测,车体前后方向上调整对准超时,进行外部放货任务失败' THEN 'アームレーダー：前後方向調整タイムアウト、外部設置失敗'
    WHEN '抱叉出叉过程,检查到库位不存在料箱,进行外部取货任务失败' THEN 'フォーク展開：空庫検知、外部ピックアップ失敗'
    WHEN '抱叉收叉过程,检查到库位不存在料箱,进行外部放货任务失败' THEN 'フォーク収納：空庫検知、外部設置失敗'
    WHEN '抱叉出叉过程,检查到背篓不存在料箱,进行内部取货任务失败' THEN 'フォーク展開：バックパック空、内部ピックアップ失敗'
    WHEN '抱叉收叉过程,检查到背篓不存在料箱,进行内部放货任务失败' THEN 'フォーク収納：バックパック空、内部設置失敗'
    WHEN '充电桩强充开关打开,进行充电开启任务失败' THEN '充電桩強制充電スイッチ作動：充電開始失敗'
    ELSE jp
END
WHERE cn IN (
    '请及时季度保养',
    '请及时半年度保养',
    '任务繁忙,不能进行寻零任务',
    '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部取货任务失败',
    '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部取货任务失败',
    '伸臂机故障中断,触发左伸臂碰撞障碍物,进行外部放货任务失败',
    '伸臂机故障中断,触发右伸臂碰撞障碍物,进行外部放货任务失败',
    '伸臂机繁忙,进行预备动作任务失败',
    '伸臂机超时,进行预备动作任务失败',
    '伸臂机故障中断,触发急停,进行预备动作任务失败',
    '伸臂机故障中断,触发插销锁,进行预备动作任务失败',
    '伸臂机故障中断,触发限位,进行预备动作任务失败',
    '伸臂机故障中断,触发安全触边,进行预备动作任务失败',
    '伸臂机故障中断,触发关机中,进行预备动作任务失败',
    '伸臂机故障中断,进行预备动作任务失败',
    '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行上部机构复位任务失败',
    '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行上部机构复位任务失败',
    '伸臂目标距离超范围,进行外部取货任务失败,进行上部机构复位任务失败',
    '伸臂目标距离超范围,进行外部取货任务失败,进行预备动作任务失败',
    '抱叉内有货箱,与储位抱叉内无货箱的信息不符,进行预备动作任务失败',
    '抱叉内无货箱,与储位抱叉内有货箱的信息不符,进行预备动作任务失败',
    '上电失败,进行复位任务失败',
    '应急充电打开,进行复位任务失败',
    '电池充电中,或继电器打开,进行复位任务失败',
    '初始化轮子失败,进行复位任务失败',
    '未对准地码,进行复位任务失败',
    '钥匙扭到手动,进行复位任务失败',
    '机器上锁(急停,触边,关机中,钥匙锁-维护),进行复位任务失败',
    '伸臂雷达探测货架横梁出错,进行外部放货任务失败',
    '伸臂雷达探测,车体朝向上调整对准超时,进行外部放货任务失败',
    '伸臂雷达探测,车体前后方向上调整对准超时,进行外部放货任务失败',
    '抱叉出叉过程,检查到库位不存在料箱,进行外部取货任务失败',
    '抱叉收叉过程,检查到库位不存在料箱,进行外部放货任务失败',
    '抱叉出叉过程,检查到背篓不存在料箱,进行内部取货任务失败',
    '抱叉收叉过程,检查到背篓不存在料箱,进行内部放货任务失败',
    '充电桩强充开关打开,进行充电开启任务失败'
);
""".trim()

}
