/*
 * Replaces the editor configuration rows for rules 45 and 58 in rule_editor by deleting them and
 * inserting fresh JSON configs. The two SQL strings are held as properties. ddl returns them in
 * delete-then-insert order, and run executes them through JdbcTemplate in that same order. A
 * failing statement is logged to Influx through runLog instead of being thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 *  rule_editor
 *
 *  重新写入 rule45、rule58 的编辑器配置
 */
object V251029a_updateData_ruleEditor: IPatchRunner {

    /**
     * Writes to the Influx root table, tagged with this object's simple class name and the given
     * method name; msg defaults to "called".
     */
    private  fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)

    /**
     * Clears editids 45 and 58 first, so the insert below recreates both rows rather than adding
     * them next to existing ones.
     */
    val sqlDelData = """
            DELETE FROM rule_editor WHERE editid in (45,58);
      """.trimIndent()+";"

    /**
     * Inserts both rows in one statement. Each config is a JSON document whose rulelist array
     * declares its per-item fields in itemFields, and the ruleno column repeats the JSON ruleno
     * value. Single quotes delimit the JSON in SQL, so the JSON itself must not contain one.
     */
    val sqlUpdateData = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
	 (45,'{
    "ruleno": "rule45",
    "name": "Rule45SpecialChasSizeOnPoint",
    "remark": "Rule45规则用于 在某个区域点上 小车的尺寸设置为特殊尺寸。",
    "fields": [
         {
            "field": "rulelist",
            "editor": "array",
            "required": true,
            "label": "特殊尺寸列",
            "itemFields": [
            	{
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "名称"
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "特殊区域"
                },
                {
                    "field": "chaslen",
                    "editor": "number",
                    "required": true,
                    "label": "小车长/米"
                },
                {
                    "field": "chaswid",
                    "editor": "number",
                    "required": true,
                    "label": "小车宽/米"
                },
                {
                    "field": "chasradius",
                    "editor": "number",
                    "required": true,
                    "label": "旋转半径"
                }
            ]
        }
    ]
}','rule45'),
	 (58,'{
    "ruleno": "rule58",
    "name": "Rule58OptionalMoving",
    "remark": "Rule58规则用于小车在A点 前往途径点B 且路径锁定失败 则：尝试移动小车若干位移。",
    "fields": [
        {
            "field": "rulelist",
            "editor": "array",
            "required": true,
            "label": "列表",
            "itemFields": [
                 {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "当前"
                },
                {
                    "field": "dest",
                    "editor": "Area2D",
                    "required": true,
                    "label": "途径"
                },
                {
                    "field": "dx",
                    "editor": "number",
                    "required": false,
                    "label": "x方向移动量"
                },
                {
                    "field": "dy",
                    "editor": "number",
                    "required": true,
                    "label": "y方向移动量"
                }
            ]
        }
    ]
}','rule58');
"""

    /**
     * Returns the same two statements, in the same order, that run executes.
     */
    override fun ddl(): List<String> = listOf(sqlDelData,sqlUpdateData)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Each statement runs in its own runCatching, so a failed delete is only logged and the
        // insert is still attempted.
        listOf(sqlDelData,sqlUpdateData).forEach { sql ->
            runCatching { jdbc.execute(sql) }
                .onFailure { runLog("WARNING ${it.message}") }
        }
    }

    private  fun runLog( msg: Any?) = log("run", msg)
}
