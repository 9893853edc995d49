/*
 * Registers rule97 in rule_editor and adds its description to sys_i18n. run executes the
 * statements from ddl() in list order: a delete, then the rule insert, then the translation
 * insert. A failed statement is logged as a warning and the next one still runs. The delete must
 * come before the insert so that a rerun replaces the row instead of colliding with it.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 注册 rule97（带权重的运力均衡，回退自动均衡）。
 * 幂等：先删后插（editid=97 / ruleno=rule97），可反复执行。
 */
object V260916a_updateData_ruleEditor_rule97 : IPatchRunner {
    /**
     * Writes to the Influx root table with id -1, tagged with this object's simple class name.
     */
    private fun log(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Matching on either column clears a row holding editid 97 under another rule number, or
     * rule97 under another editid, before the insert.
     */
    private val SQL_DEL = """DELETE FROM rule_editor WHERE editid = 97 OR ruleno = 'rule97';"""

    /**
     * The config column stores a JSON editor definition: one required array field "items", where
     * each entry has a key, a business-type multi-select and a numeric weight that defaults to
     * 1.0.
     */
    private val SQL_INSERT = """INSERT INTO rule_editor (editid, config, ruleno) VALUES
(97,'{
    "ruleno": "rule97",
    "name": "Rule97BalancePolicy",
    "remark": "rule97 带权重的运力均衡：按业务组权重软分配运力（如输送线:U型拣选=1:2），空闲时可跨组支援；未配置时回退自动均衡。权重为相对比例，非绝对台数。",
    "fields": [
        {
            "field": "items",
            "label": "业务组权重列表",
            "editor": "array",
            "required": true,
            "itemFields": [
                {
                    "field": "key",
                    "label": "业务组名称（均衡统计键，同名会合权重）",
                    "editor": "string",
                    "required": true
                },
                {
                    "field": "bizlist",
                    "label": "业务类型",
                    "editor": "multiSelect",
                    "required": true
                },
                {
                    "field": "weight",
                    "label": "运力权重（相对比例）",
                    "editor": "number",
                    "required": true,
                    "default": 1.0
                }
            ]
        }
    ]
}','rule97');"""

    /**
     * When the row duplicates an existing unique key, INSERT IGNORE skips it rather than failing,
     * so a rerun leaves any existing translation unchanged.
     */
    private val SQL_I18N = """INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
	 ('rule97 带权重的运力均衡：按业务组权重软分配运力（如输送线:U型拣选=1:2），空闲时可跨组支援；未配置时回退自动均衡。权重为相对比例，非绝对台数。','rule97 weighted capacity balancing: soft-allocate fleet by business-group weights (e.g. conveyor:U-picking=1:2); idle robots may cross-support; falls back to auto-balance when unset. Weights are relative ratios, not absolute robot counts.','rule97 重み付き運力均衡：業務グループの重みでソフト割当（例：コンベア:U型ピッキング=1:2）。空き時は相互支援可。未設定時は自動均衡。重みは相対比であり台数ではない。','-');
"""

    /**
     * The list order is the execution order in run.
     */
    override fun ddl(): List<String> = listOf(SQL_DEL, SQL_INSERT, SQL_I18N)
    /**
     * These three overrides only delegate to the IPatchRunner defaults.
     */
    override fun dblist(): List<String> = super.dblist()
    override fun tableschema(): String = super.tableschema()
    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean =
        super.existscolumn(jdbc, dbname, tablename, columnname)

    /**
     * No table check is done here, so the statements run on every call.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        for (sql in ddl()) {
            // If the delete fails, the insert is still attempted and may then fail on the row that
            // remains.
            runCatching { jdbc.execute(sql) }.onFailure { log("run", "WARNING ${it.message}") }
        }
    }
}
