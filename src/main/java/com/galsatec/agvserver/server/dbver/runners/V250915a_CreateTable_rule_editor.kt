/*
 * Keeps the `rule_editor` table and its stock rule-editor configuration rows in place as one
 * database patch step. `run` first checks the shared `tables` map and only creates the table when
 * the map has no entry for it. When it creates the table, it also records the new table and its
 * three columns in that same map, so code reading the map later sees it. It then always empties
 * the table and reloads the fixed rows, logging failures of those two statements instead of
 * throwing. `ddl` returns the same three statements in the order they would run on a fresh
 * database.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.ColumnInfo
import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 补丁命名规范：V{日期}_{描述}
 *
 * 目的：集中编写本次补丁的 SQL（建表、默认数据）
 * 作用：表不存在时建表，然后清空并重新写入规则编辑器配置；执行异常只记录警告。
 */
object V250915a_CreateTable_rule_editor : IPatchRunner {
    /**
     * Writes to the root Influx table with -1 as the id argument and this object's simple class
     * name as the source, so every entry from this patch is grouped under one name; `msg` defaults
     * to "called".
     */
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }
    /**
     * Tags each message with the method name "run", so both the create statement and the warnings
     * show up under the same method.
     */
    private fun runLog(msg: Any?) = info("run", msg)

    // ===== 1. 创建表 =====

    const val sqlCreateTable = """CREATE TABLE `rule_editor` (
  `editid` int unsigned NOT NULL AUTO_INCREMENT,
  `config` varchar(10000) CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL,
  `ruleno` varchar(100) COLLATE utf8mb4_unicode_ci NOT NULL,
  PRIMARY KEY (`editid`)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
"""

    /**
     * The insert below gives explicit `editid` values, so running it again on a filled table would
     * hit duplicate primary keys. Emptying the table first lets every run reload the current rows
     * instead of failing.
     */
    val truncateTable = "TRUNCATE TABLE `rule_editor`;"


    /**
     * The list order is create, truncate, insert. The create statement has no IF NOT EXISTS
     * clause, so this list only runs cleanly as a whole where the table is absent.
     */
    override fun ddl():List<String> {
        return listOf(sqlCreateTable, truncateTable, sqlInsertSopSteps)
    }

    /**
     * The order is create-if-missing, register, then truncate, then insert. The reload runs on
     * every call, so rows edited in the table are replaced by the constants here each time.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // This name must match the key used in `tables` and the table name in the SQL constants. A
        // different spelling or case would make the check below miss an existing table.
        val tbl = "rule_editor"
        // Existence is decided from the passed map, not by querying the database. Because the
        // create statement lacks IF NOT EXISTS, a map that omits an existing table leads to an
        // exception from the create. That exception is not caught here, unlike the two later
        // statements.
        if (!tables.containsKey(tbl)) {
            runLog(sqlCreateTable)
            // An error here leaves `run` before the registration and reload steps, so the map is
            // not changed.
            jdbc.update(sqlCreateTable)
            // 登记新表信息及其字段
            val info = TableInfo().apply {
                tablename = tbl
            }
            // Splitting "editid,config,ruleno" gives three entries, each becoming a `ColumnInfo`
            // with tablename "rule_editor" and columnname "editid", "config" or "ruleno" in that
            // order. These names must stay in step with the create statement.
            val columns = "editid,config,ruleno".split(',').map { col ->
                ColumnInfo().apply {
                    tablename = tbl
                    columnname = col.trim()
                }
            }
            // After the columns are attached, the next statement casts the received map to a
            // mutable one and stores the entry. This puts the new table into the caller's map
            // itself, not into a copy.
            info.columns = columns.toMutableList()
            (tables as MutableMap<String, TableInfo>)[tbl] = info
        }

        // Truncate must come before insert. Reversing them would load the rows and then wipe them.
        val ss = arrayOf(truncateTable, sqlInsertSopSteps)
        for (sql in ss) {
            // Each statement has its own `runCatching`, so a failed truncate still lets the insert
            // be tried. In that case the insert can then fail on existing ids, which is logged
            // too.
            runCatching {
                jdbc.execute(sql)
            }.onFailure {
                // Only the exception message is kept and nothing is rethrown, so `run` returns
                // normally even if the table ends up empty or stale.
                runLog("WARNING ${it.message}")
            }
        }
    }

    /**
     * One multi-row insert with eight rows, ids 33, 39, 41, 44, 52, 60, 89 and 90. In each row the
     * `ruleno` column repeats the "ruleno" inside the JSON. Each `config` is a JSON form
     * description whose "fields" use the editors "string", "Area2D", "number", "boolean",
     * "multiSelect" and "array", where "array" nests its item editors under "itemFields". The JSON
     * sits inside single-quoted SQL literals, so any apostrophe added to a label or remark would
     * end the literal early. Each config must also fit the varchar(10000) column. `trim()` strips
     * the leading newline and indentation and the trailing newline.
     */
    val sqlInsertSopSteps = """
       INSERT INTO rule_editor (editid, config, ruleno) VALUES(33, '{
  "ruleno": "rule33",
  "name": "Rule33GoalBlocking",
  "remark": "rule33用于目标区域动态禁行管理，通常与Rule34配合使用，控制AGV在特定区域的行为。",
  "fields": [
    {
      "field": "name",
      "label": "规则名称",
      "editor": "string",
      "required": true
    },
    {
	  "field": "from",
	  "label": "来源区域",
	  "editor": "Area2D",
	  "required": true,
	  "default": { "x0": 0, "x1": 999, "y0": 0, "y1": 999 }
	},
    {
      "field": "goal",
      "label": "前往区域",
      "editor": "Area2D",
      "required": true
    },
    {
      "field": "zone",
      "label": "友车区域",
      "editor": "Area2D",
      "required": true
    }
  ]
}', 'rule33'),
(39, '{
    "ruleno": "rule39",
    "name": "Rule39InboundMerge",
    "remark": "Rule39规则用于管理入库区域的合并等待规则，可以设置多个入库区域及其业务类型。",
    "fields": [
        {
            "field": "seconds",
            "editor": "number",
            "required": true,
            "label": "等待时间(秒)",
            "default": 15
        },
        {
            "field": "shelflist",
            "editor": "array",
            "required": true,
            "label": "入库区域货架",
            "itemFields": [
                {
                    "field": "key",
                    "editor": "string",
                    "required": true,
                    "label": "入库名(必须匹配货架关键字):"
                },
                 {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "合并入库"
                },
                {
                    "field": "puttingfirst",
                    "editor": "boolean",
                    "required": false,
                    "label": "puttingfirst(默认不勾选)"
                },
                {
                    "field": "takingfirst",
                    "editor": "boolean",
                    "required": false,
                    "label": "takingfirst(输送线可放一个取一个)"
                },
                {
                    "field": "sortByPointId",
                    "editor": "boolean",
                    "required": false,
                    "label": "sortByPointId(按列排序入库-默认不勾选)"
                },
                {
                    "field": "inboundbizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "入库业务类型",
                    "multiple": true
                },
                {
                    "field": "currentbizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "边出边入业务类型:",
                    "multiple": true
                }
            ]
        }
    ]
}', 'rule39'),
(41, '{
  "ruleno": "rule41",
  "name": "Rule41OutboundMerge",
  "remark": "Rule41规则用于管理出库区域的订单合并规则，可以设置多个出库口及其业务类型。",
   "fields": [
        {
            "field": "rulelist",
            "editor": "array",
            "required": true,
            "label": "出库区域货架",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "出库名(可随意：例如OUT01)"
                },
                {
                    "field": "curbizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "出库业务类型",
                    "multiple": true
                },
                {
                    "field": "optbizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "出库业务类型",
                    "multiple": true
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "合并出库"
                }
            ]
        }
    ]
}', 'rule41'),
(44, '{
    "ruleno": "rule44",
    "name": "Rule44WaitingZone",
    "remark": "Rule44规则用于定义当A车位于某区域时，将特定范围视为等候区。",
    "fields": [
        {
            "field": "rulelist",
            "editor": "array",
            "required": true,
            "label": "项目列表",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "项目名称"
                },
                {
                    "field": "goal",
                    "editor": "Area2D",
                    "required": true,
                    "label": "目标区域"
                },
                {
                    "field": "waitingarea",
                    "editor": "Area2D",
                    "required": true,
                    "label": "等候区域"
                },
                {
                    "field": "xfirst",
                    "editor": "boolean",
                    "required": false,
                    "label": "x 优先"
                },
                {
                    "field": "xdesc",
                    "editor": "boolean",
                    "required": false,
                    "label": "x 倒序排列"
                },
                {
                    "field": "ydesc",
                    "editor": "boolean",
                    "required": false,
                    "label": "y 倒序排列"
                }
            ]
        }
    ]
}', 'rule44'),
(52, '{
    "ruleno": "rule52",
    "name": "Rule52InboundFirst",
    "remark": "Rule52规则用于管理小车在某个区域，且存在入库类型的运单，则优先绑定。",
    "fields": [
        {
            "field": "name",
            "label": "入库名",
            "editor": "string",
            "required": true
        },
        {
            "field": "area",
            "label": "合并入库区域",
            "editor": "Area2D",
            "required": true
        },
        {
            "field": "bizlist",
            "editor": "multiSelect",
            "required": true,
            "label": "业务类型",
            "multiple": true
        },
        {
                    "field": "byDistance",
                    "editor": "boolean",
                    "required": false,
                    "label": "按距离优先绑定"
                }
    ]
}', 'rule52'),
(60, '{
    "ruleno": "rule60",
    "name": "Rule60FlowlineInbound",
    "remark": "Rule60规则用于管理流水线区域按顺序接收入库任务。。",
    "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "项目列表",
            "itemFields": [
                {
                    "field": "bizflag",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "入库业务类型"
                },
                {
                    "field": "outflag",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "出库业务类型",
                    "default": -1
                },
                {
                    "field": "zone",
                    "editor": "Area2D",
                    "required": true,
                    "label": "目标区域"
                }
            ]
        }
    ]
}', 'rule60'),
(89, '{
    "ruleno": "rule89",
    "name": "Rule89TransitPoint",
    "remark": "Rule89规则用于小车位于from区域，前往goal区域，任务一分为二：从起点去firstcell，从secondcell去终点。",
    "fields": [
        {
            "field": "name",
            "editor": "string",
            "required": true,
            "label": "规则名(可随意：例如LD02)"
        },
        {
            "field": "from",
            "editor": "Area2D",
            "required": true,
            "label": "小车所在"
        },
        {
            "field": "goal",
            "editor": "Area2D",
            "required": true,
            "label": "前往"
        },
        {
            "field": "transitFirst",
            "editor": "number",
            "required": true,
            "label": "1号中转点IP"
        },
        {
            "field": "transitSecond",
            "editor": "number",
            "required": true,
            "label": "2号中转点IP"
        }
    ]
}', 'rule89'),
(90, '{
  "ruleno": "rule90",
  "name": "Rule90OutboundSort",
  "remark": "Rule90规则用于预锁定出库区域。",
   "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "出库区域货架",
            "itemFields": [
                {
                    "field": "name",
                    "editor": "string",
                    "required": true,
                    "label": "出库名(可随意：例如OUT01)"
                },
                {
                    "field": "bizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "业务类型",
                    "multiple": true
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "所在"
                },
                {
                    "field": "goal",
                    "editor": "Area2D",
                    "required": true,
                    "label": "目标出库"
                },
                {
                    "field": "seconds",
                    "editor": "number",
                    "required": true,
                    "label": "锁定时长常",
                    "default": 90
                }
            ]
        }
    ]
}', 'rule90');
""".trim()
}
