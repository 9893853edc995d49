/*
 * Adds or refreshes translation rows for the "project-tools.html" page in the sys_i18n table. The
 * same SQL statement is returned by ddl and executed by run. run first checks that sys_i18n is
 * present in the given table map. It then runs the insert and logs any failure instead of throwing
 * it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/** 项目工具（双深任务）页面词条 */
object V260827b_AddData_i18n_project_tools_double_deep : IPatchRunner {

    /**
     * Sends the message to InfluxLogger under the object's simple class name and the method name
     * m. msg defaults to "called".
     */
    private fun log(m: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, m, msg)

    /**
     * Inserts 14 rows with cn, en and jp text. If a row hits an existing unique key, only en and
     * jp are overwritten, so reruns refresh them and leave cn untouched. Leading and trailing
     * spaces, as in ' 到' and ' to ', are stored as written.
     */
    private const val SQL = """INSERT INTO sys_i18n (page, cn, en, jp) VALUES
('project-tools.html', '自动生成双深任务', 'Auto-generate dual-deep tasks', '二重深タスクを自動生成'),
('project-tools.html', '注：请在起始浅库位(外格)放 1 个箱子，其余库位清空', 'Note: Place 1 box at the start shallow (outer) cell; clear all others', '注: 開始浅棚（外マス）に箱1個、他は空に'),
('project-tools.html', '注：请确保所选范围内每个库位均已放箱（外格与内格均需放箱）', 'Note: Every outer and inner cell in the selected range must have a box', '注: 選択範囲内の外マス・内マスすべてに箱が必要'),
('project-tools.html', '勾选后每个运单含两步（浅→深、深→下一浅），全程仅 1 个料箱', 'When checked: each order has shallow→deep then deep→next shallow; one bin throughout', 'オン時: 各オーダー浅→深・深→次浅の2段、通し1箱'),
('project-tools.html', '勾选后每个运单含两步：外格原地取放 + 内格原地取放（每格 2 箱，先取浅后还深）', 'When checked: outer in-place + inner in-place per cell (2 bins; shallow first)', 'オン時: 外マス原地+内マス原地（各2箱、浅優先）'),
('project-tools.html', '库位不存在、未启用或非外格(depth=1): ', 'Location missing, disabled, or not outer (depth=1): ', 'ロケーション不存在・無効・外マス以外(depth=1): '),
('project-tools.html', '货架 ', 'Shelf ', '棚 '),
('project-tools.html', ' 缺少内格(depth=2)，请检查地图或取消双深', ' missing inner cell (depth=2); check map or disable dual-deep', ' 内マス(depth=2)なし。マップ確認または二重深オフ'),
('project-tools.html', '浅取深放', 'Shallow pick, deep place', '浅取り深置き'),
('project-tools.html', '深取浅放', 'Deep pick, shallow place', '深取り浅置き'),
('project-tools.html', '外格', 'Outer', '外マス'),
('project-tools.html', '内格', 'Inner', '内マス'),
('project-tools.html', '从', 'From ', 'から '),
('project-tools.html', ' 到', ' to ', ' へ')
ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);"""

    /**
     * Exposes the same statement that run executes.
     */
    override fun ddl(): List<String> = listOf(SQL)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun _log(msg: Any?) = log("run", msg)
        // Skips the update and logs the reason when sys_i18n is absent from the table map.
        if (!tables.containsKey("sys_i18n")) { _log("return table sys_i18n not found"); return }
        // runCatching keeps a failed update from escaping run. The exception message is logged
        // with a WARNING prefix.
        runCatching { jdbc.update(SQL) }.onFailure { _log("WARNING ${it.message}") }
    }
}
