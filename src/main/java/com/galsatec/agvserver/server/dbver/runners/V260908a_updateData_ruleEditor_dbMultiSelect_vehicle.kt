/*
 * Replaces the rule-editor configuration rows for rules 67, 76, 85, 105 and 114 with new JSON form
 * descriptions, in which vehicle and vehicle-model pickers use the "dbMultiSelect" editor fed from
 * the agv_robot or agv_model tables. ddl() supplies the SQL in a fixed order: one DELETE clearing
 * any existing rows for these rules, then one INSERT per rule. run() sends each statement through
 * the given JdbcTemplate, one after another. A statement that throws is written to the Influx log
 * and the next statement still runs, so a failed DELETE does not stop the INSERTs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * A singleton patch runner, so every caller shares one set of SQL strings, built once when the
 * object is initialised.
 */
object V260908a_updateData_ruleEditor_dbMultiSelect_vehicle : IPatchRunner {

    /**
     * The DELETE must come first so the INSERTs that follow find no earlier row for the same rule.
     * This is a function, not a property, so it reads the SQL properties only when called, after
     * object initialisation has set them; a property initialised here would see them as null,
     * because they are declared below.
     */
    override fun ddl(): List<String> =
        listOf(SQL_DEL, SQL_INSERT_67, SQL_INSERT_76, SQL_INSERT_85, SQL_INSERT_105, SQL_INSERT_114)

    /**
     * Rows are matched by editid OR ruleno. A stale row is removed even if only one of the two
     * keys matches; for example, a row with editid 200 and ruleno 'rule67' is deleted as well.
     */
    private val SQL_DEL =
        """
            DELETE FROM rule_editor WHERE editid IN (67,76,85,105,114)
               OR ruleno IN ('rule67','rule76','rule85','rule105','rule114');
        """.trimIndent()

    /**
     * Each INSERT wraps the JSON in a single-quoted SQL literal, so any apostrophe added to the
     * JSON text would end the literal early. trimIndent strips only the indent common to all
     * lines, so the stored JSON keeps its inner newlines and relative spacing. Rule 67 holds an
     * "items" array; each item pairs a name and an area list with a required robot list whose
     * options come from agv_robot, storing robot_id as a number and showing robot_name.
     */
    private val SQL_INSERT_67 =
        """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (67,'{
              "ruleno": "rule67",
              "name": "Rule67CharingAreaBinding",
              "remark": "rule67配置小车与充电区的绑定关系",
              "fields": [
                {
                  "field": "items",
                  "label": "绑定配置列表",
                  "editor": "array",
                  "required": true,
                  "itemFields": [
                    {
                      "field": "name",
                      "label": "配置名称",
                      "editor": "string",
                      "required": true
                    },
                    {
                      "field": "arealist",
                      "label": "充电区域列表",
                      "editor": "areaList",
                      "required": true
                    },
                    {
                      "field": "robotlist",
                      "label": "小车列表（空不可，从车队选择）",
                      "editor": "dbMultiSelect",
                      "required": true,
                      "table": "agv_robot",
                      "valueField": "robot_id",
                      "labelField": "robot_name",
                      "valueType": "number"
                    }
                  ]
                }
              ]
            }','rule67');
        """.trimIndent()

    /**
     * Has the same shape as rule 67, here for parking areas, with the robot picker set up the same
     * way. The keys are in a different order within each field, which is harmless because JSON
     * object members are unordered.
     */
    private val SQL_INSERT_76 =
        """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (76,'{
                "ruleno": "rule76",
                "name": "Rule76ParkingAreaBinding",
                "remark": "Rule76规则用于配置小车与泊车区的绑定关系。",
                "fields": [
                    {
                        "field": "items",
                        "editor": "array",
                        "required": true,
                        "label": "泊车绑定关系",
                        "itemFields": [
                            {
                                "field": "name",
                                "editor": "string",
                                "required": true,
                                "label": "绑定名"
                            },
                            {
                                "field": "arealist",
                                "editor": "areaList",
                                "required": true,
                                "label": "泊车区域列表"
                            },
                            {
                                "field": "robotlist",
                                "editor": "dbMultiSelect",
                                "required": true,
                                "label": "小车列表（空不可，从车队选择）",
                                "table": "agv_robot",
                                "valueField": "robot_id",
                                "labelField": "robot_name",
                                "valueType": "number"
                            }
                        ]
                    }
                ]
            }','rule76');
        """.trimIndent()

    /**
     * Unlike rules 67 and 76, the top-level array field is named "rulelist". Each entry has three
     * required fields: the robots to act on (agv_robot ids as numbers), an Area2D region, and a
     * retry interval in seconds with a default of 60.
     */
    private val SQL_INSERT_85 =
        """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (85,'{
                "ruleno": "rule85",
                "name": "Rule85AutoResetAfterOnline",
                "remark": "rule85 用于机器人开机上线后自动发送 ErrorResetCmd 复位。当小车处于 RESPECTED 状态，且底盘为 idle/notavailable、举升为 error/notavailable 时，若 robotId 在配置的 robots 列表内且当前位置落在 area 区域内，则按 retry_interval_seconds 间隔重试发送复位指令。",
                "fields": [
                    {
                        "field": "rulelist",
                        "label": "自动复位规则列表",
                        "editor": "array",
                        "required": true,
                        "itemFields": [
                            {
                                "field": "robots",
                                "label": "适用机器人（从车队选择）",
                                "editor": "dbMultiSelect",
                                "required": true,
                                "table": "agv_robot",
                                "valueField": "robot_id",
                                "labelField": "robot_name",
                                "valueType": "number"
                            },
                            {
                                "field": "area",
                                "label": "适用区域",
                                "editor": "Area2D",
                                "required": true
                            },
                            {
                                "field": "retry_interval_seconds",
                                "label": "重试间隔（秒）",
                                "editor": "number",
                                "required": true,
                                "default": 60
                            }
                        ]
                    }
                ]
            }','rule85');
        """.trimIndent()

    /**
     * Every item field here is optional, which matches the remark that an empty condition is
     * skipped. denyVehicleTypes stores model_name strings and shows model_id as the label, so
     * saved configs hold model names, in line with its label's note about runtime matching by
     * modelName. bizflag is a multiSelect with no options list and a numeric default of 101.
     */
    private val SQL_INSERT_105 =
        """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (105,'{
                "ruleno": "rule105",
                "name": "Rule105TaskDenyFilter",
                "remark": "rule105 运单拦截过滤：按任务类型(taskTypes)、业务类型(bizflag)、车辆位置(position)、车辆ID/车辆类型匹配后拦截接单。各条件为空则跳过该条件。",
                "fields": [
                    {
                        "field": "items",
                        "editor": "array",
                        "required": true,
                        "label": "拦截配置",
                        "itemFields": [
                            {
                                "field": "taskTypes",
                                "editor": "multiSelect",
                                "required": false,
                                "label": "任务类型（空=不限）",
                                "default": "",
                                "valueType": "string",
                                "selectButtonLabel": "选择任务类型",
                                "options": [
                                    { "value": "batch-picking", "label": "批量捡选 (batch-picking)" },
                                    { "value": "ioswap", "label": "出入交换 (ioswap)" },
                                    { "value": "manual-navigate", "label": "手动导航 (manual-navigate)" },
                                    { "value": "parking", "label": "泊车 (parking)" },
                                    { "value": "transfer", "label": "移动货架 (transfer)" },
                                    { "value": "charging", "label": "充电 (charging)" },
                                    { "value": "batteryreplacing", "label": "换电 (batteryreplacing)" },
                                    { "value": "cellcounting", "label": "料箱盘点 (cellcounting)" },
                                    { "value": "sequence-in", "label": "批出入库 (sequence-in)" }
                                ]
                            },
                            {
                                "field": "bizflag",
                                "editor": "multiSelect",
                                "required": false,
                                "label": "运单类型",
                                "default": 101
                            },
                            {
                                "field": "position",
                                "editor": "Area2D",
                                "required": false,
                                "label": "车辆位置范围"
                            },
                            {
                                "field": "denyVehicleList",
                                "editor": "dbMultiSelect",
                                "required": false,
                                "label": "拦截车辆（空=不按车拦截）",
                                "default": "",
                                "table": "agv_robot",
                                "valueField": "robot_id",
                                "labelField": "robot_name",
                                "valueType": "number"
                            },
                            {
                                "field": "denyVehicleTypes",
                                "editor": "dbMultiSelect",
                                "required": false,
                                "label": "拦截车型名称（空=不按车型拦截；运行时按 modelName 匹配）",
                                "default": "",
                                "table": "agv_model",
                                "valueField": "model_name",
                                "labelField": "model_id",
                                "valueType": "string"
                            }
                        ]
                    }
                ]
            }','rule105');
        """.trimIndent()

    /**
     * The fields sit at the top level rather than inside an array, so this rule's configuration is
     * a single entry. Unlike rule 105, "models" stores numeric model_id values. The remark states
     * that the adjusted speed is clamped to [minspeed, maxspeed]; with the defaults, a base of 1.0
     * and a delta of -0.3 would give 0.7, which lies inside 0.1 to 1.0.
     */
    private val SQL_INSERT_114 =
        """
            INSERT INTO rule_editor (editid, config, ruleno) VALUES
            (114,'{
                "ruleno": "rule114",
                "name": "Rule114SlowDownSpeedWhenCarrying",
                "remark": "rule114 载物行驶时调整移动速度（典型用法是减速，delta 为负；也支持配正值提速）。仅当车上载有货物时生效，按车型 models 与任务类型 tasks 过滤（任一为空即不限制）。改速后值会夹在 [minspeed, maxspeed] 之间，并兜底在 0.05~2.0 米/秒；变化不足 0.01 米/秒视为无变化不改速。",
                "fields": [
                    {
                        "field": "name",
                        "label": "自定义名称",
                        "editor": "string",
                        "required": false
                    },
                    {
                        "field": "enabled",
                        "label": "是否启用",
                        "editor": "boolean",
                        "required": false,
                        "default": true
                    },
                    {
                        "field": "models",
                        "label": "适用车型（空=全部车型）",
                        "editor": "dbMultiSelect",
                        "required": false,
                        "default": "",
                        "table": "agv_model",
                        "valueField": "model_id",
                        "labelField": "model_name",
                        "valueType": "number"
                    },
                    {
                        "field": "tasks",
                        "label": "适用任务类型（空=不限）",
                        "editor": "multiSelect",
                        "required": false,
                        "default": "",
                        "valueType": "string",
                        "selectButtonLabel": "选择任务类型",
                        "options": [
                            { "value": "batch-picking", "label": "批量捡选 (batch-picking)" },
                            { "value": "ioswap", "label": "出入交换 (ioswap)" },
                            { "value": "manual-navigate", "label": "手动导航 (manual-navigate)" },
                            { "value": "parking", "label": "泊车 (parking)" },
                            { "value": "transfer", "label": "移动货架 (transfer)" },
                            { "value": "charging", "label": "充电 (charging)" },
                            { "value": "batteryreplacing", "label": "换电 (batteryreplacing)" },
                            { "value": "cellcounting", "label": "料箱盘点 (cellcounting)" },
                            { "value": "sequence-in", "label": "批出入库 (sequence-in)" }
                        ]
                    },
                    {
                        "field": "delta",
                        "label": "速度调整值（+增加/-减少，单位米/秒）",
                        "editor": "number",
                        "required": true,
                        "default": 0.0
                    },
                    {
                        "field": "minspeed",
                        "label": "最小速度限制（米/秒）",
                        "editor": "number",
                        "required": true,
                        "default": 0.1
                    },
                    {
                        "field": "maxspeed",
                        "label": "最大速度限制（米/秒）",
                        "editor": "number",
                        "required": true,
                        "default": 1.0
                    }
                ]
            }','rule114');
        """.trimIndent()

    /**
     * Every entry goes to the root Influx table with id -1 and this object's simple class name as
     * the source. When msg is omitted, the text "called" is logged.
     */
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * The tables map is not read, so the statements run whatever schema information is passed in.
     * They run in the order ddl() returns them.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Fixes the method tag to "run", so every warning from this patch is attributed to the
        // same method.
        fun _log(msg: Any) = log("run", msg)

        // a failing statement is logged and the remaining statements still run
        fun executeDDL(sql: String) {
            // runCatching catches any Throwable, not just SQL exceptions. When the exception has
            // no message, the logged text reads "WARNING null".
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                _log("WARNING ${e.message}")
            }
        }
        // Statements run one at a time in list order, and none depends on an earlier one having
        // succeeded.
        ddl().forEach { executeDDL(it) }
    }

    /**
     * This passes straight to the IPatchRunner default, so the behaviour is the interface's own.
     */
    override fun dblist(): List<String> = super.dblist()

    /**
     * This delegates unchanged to the interface default.
     */
    override fun tableschema(): String = super.tableschema()

    /**
     * This passes every argument unchanged to the interface default check.
     */
    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean =
        super.existscolumn(jdbc, dbname, tablename, columnname)
}
