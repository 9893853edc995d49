/*
 * Replaces the rule_editor rows for rules 107 and 104 with fresh configurations. For each rule, a
 * delete clears any row holding its editid or its ruleno, and an insert then adds a row whose
 * config column holds a JSON description of the rule's editable fields. ddl() returns the four
 * statements, and run() executes them in the same order, each delete before its insert. A failure
 * in one statement is logged and the remaining statements still run.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

//1.DELETE 删除已存在的 editid=107/rule107 和 editid=104/rule104
//2.INSERT 重新插入 editid=107 的规则配置 (rule107)
//3.INSERT 重新插入 editid=104 的规则配置 (rule104)
object V260513b_updateData_ruleEditor_rule104_107 : IPatchRunner {
	/**
	 * Writes msg to the root Influx table, tagged with this object's simple class name and the
	 * calling method's name; msg defaults to "called".
	 */
	private fun log(method: String, msg: Any? = "called") =
		InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)

	/**
	 * Matching on editid OR ruleno also removes a row with editid 107 under another ruleno, or
	 * rule107 under another editid.
	 */
	private val SQL_DEL_107 = "DELETE FROM rule_editor WHERE editid = 107 OR ruleno = 'rule107';"

	/**
	 * The JSON sits inside a SQL single-quoted literal, so it must contain no single quote, or the
	 * literal ends early and the statement fails. Its ruleno matches the ruleno column value. Only
	 * name is required; both areaList fields and bizlist are optional.
	 */
	private val SQL_INSERT_107 = "INSERT INTO rule_editor (editid, config, ruleno) VALUES\n" +
		"(107,'{\n" +
		"    \"ruleno\": \"rule107\",\n" +
		"    \"name\": \"Rule107DenyOutboundWhenFriendNotFull\",\n" +
		"    \"remark\": \"rule107\u7528\u4e8e\u5f53\u53cb\u8f66\u672a\u6ee1\u8f7d\u65f6\u62d2\u7edd\u51fa\u5e93\u8fd0\u5355\u3002A\u8f66\u4f4d\u4e8e\u67d0\u4e2a\u533a\u57df\uff0cB\u8f66\u4f4d\u4e8e\u67d0\u4e2a\u533a\u57df\uff0cB\u8f66\u672a\u6ee1\u8f7d\uff0cA\u8f66\u4e0d\u80fd\u63a5\u51fa\u5e93\u8fd0\u5355\u3002\",\n" +
		"    \"fields\": [\n" +
		"        {\n" +
		"            \"field\": \"name\",\n" +
		"            \"label\": \"\u89c4\u5219\u540d\u79f0\",\n" +
		"            \"editor\": \"string\",\n" +
		"            \"required\": true\n" +
		"        },\n" +
		"        {\n" +
		"            \"field\": \"myAreaList\",\n" +
		"            \"label\": \"\u6211\u7684\u533a\u57df\",\n" +
		"            \"editor\": \"areaList\",\n" +
		"            \"required\": false\n" +
		"        },\n" +
		"        {\n" +
		"            \"field\": \"friendAreaList\",\n" +
		"            \"label\": \"\u53cb\u8f66\u533a\u57df\",\n" +
		"            \"editor\": \"areaList\",\n" +
		"            \"required\": false\n" +
		"        },\n" +
		"        {\n" +
		"            \"field\": \"bizlist\",\n" +
		"            \"label\": \"\u4e1a\u52a1\u7c7b\u578b\u5217\u8868\",\n" +
		"            \"editor\": \"multiSelect\",\n" +
		"            \"required\": false\n" +
		"        }\n" +
		"    ]\n" +
		"}','rule107');"

	/**
	 * Applies the same two-key cleanup as for rule107, here for editid 104 or rule104.
	 */
	private val SQL_DEL_104 = "DELETE FROM rule_editor WHERE editid = 104 OR ruleno = 'rule104';"

	/**
	 * Unlike rule107, this rule has one top-level field, items, which is a required array. Every
	 * field in its itemFields is required: a name string, an Area2D area, and the numbers h0, h1,
	 * deltax, deltay and deltaz.
	 */
	private val SQL_INSERT_104 = "INSERT INTO rule_editor (editid, config, ruleno) VALUES\n" +
		"(104,'{\n" +
		"    \"ruleno\": \"rule104\",\n" +
		"    \"name\": \"Rule104ShelfHeightAdjust\",\n" +
		"    \"remark\": \"rule104\u7528\u4e8e\u8d27\u67b6\u533a\u57df\u9ad8\u5c42\u5fae\u8c03\uff0c\u652f\u6301\u5bf9\u6307\u5b9a\u533a\u57df\u5185\u7684AGV\u8fdb\u884c\u9ad8\u5ea6\u65b9\u5411\u7684\u5fae\u8c03\u8865\u507f\u3002\",\n" +
		"    \"fields\": [\n" +
		"        {\n" +
		"            \"field\": \"items\",\n" +
		"            \"label\": \"\u5fae\u8c03\u914d\u7f6e\u5217\u8868\",\n" +
		"            \"editor\": \"array\",\n" +
		"            \"required\": true,\n" +
		"            \"itemFields\": [\n" +
		"                {\n" +
		"                    \"field\": \"name\",\n" +
		"                    \"label\": \"\u914d\u7f6e\u540d\u79f0\",\n" +
		"                    \"editor\": \"string\",\n" +
		"                    \"required\": true\n" +
		"                },\n" +
		"                {\n" +
		"                    \"field\": \"area\",\n" +
		"                    \"label\": \"\u76ee\u6807\u533a\u57df\",\n" +
		"                    \"editor\": \"Area2D\",\n" +
		"                    \"required\": true\n" +
		"                },\n" +
		"                {\n" +
		"                    \"field\": \"h0\",\n" +
		"                    \"label\": \"\u9ad8\u5ea6\u8d77\u59cb\u503c/\u7c73\",\n" +
		"                    \"editor\": \"number\",\n" +
		"                    \"required\": true\n" +
		"                },\n" +
		"                {\n" +
		"                    \"field\": \"h1\",\n" +
		"                    \"label\": \"\u9ad8\u5ea6\u7ed3\u675f\u503c/\u7c73\",\n" +
		"                    \"editor\": \"number\",\n" +
		"                    \"required\": true\n" +
		"                },\n" +
		"                {\n" +
		"                    \"field\": \"deltax\",\n" +
		"                    \"label\": \"X\u65b9\u5411\u5fae\u8c03\u91cf/\u7c73\",\n" +
		"                    \"editor\": \"number\",\n" +
		"                    \"required\": true\n" +
		"                },\n" +
		"                {\n" +
		"                    \"field\": \"deltay\",\n" +
		"                    \"label\": \"Y\u65b9\u5411\u5fae\u8c03\u91cf/\u7c73\",\n" +
		"                    \"editor\": \"number\",\n" +
		"                    \"required\": true\n" +
		"                },\n" +
		"                {\n" +
		"                    \"field\": \"deltaz\",\n" +
		"                    \"label\": \"Z\u65b9\u5411\u5fae\u8c03\u91cf/\u7c73\",\n" +
		"                    \"editor\": \"number\",\n" +
		"                    \"required\": true\n" +
		"                }\n" +
		"            ]\n" +
		"        }\n" +
		"    ]\n" +
		"}','rule104');"

	/**
	 * The order matters: each delete comes before its own insert, and run() executes the same
	 * sequence.
	 */
	override fun ddl() = listOf(SQL_DEL_107, SQL_INSERT_107, SQL_DEL_104, SQL_INSERT_104)

	override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
		fun _log(msg: Any?) = log("run", msg)
		// Each statement runs in its own runCatching, so a failure is logged as a WARNING and the
		// following statements still execute. For example, if SQL_INSERT_107 fails, rule104 is
		// still deleted and reinserted, and no rule107 row is left.
		listOf(SQL_DEL_107, SQL_INSERT_107, SQL_DEL_104, SQL_INSERT_104).forEach { sql ->
			runCatching {
				jdbc.execute(sql)
			}.onFailure { e ->
				_log("WARNING ${e.message}")
			}
		}
	}
}
