/*
 * Resets the rule_editor table to a fixed set of rule form definitions as one database patch step.
 * The object holds one TRUNCATE statement and three multi-row INSERT statements. ddl() returns
 * them in a fixed order and run() executes them in that same order through a Spring JdbcTemplate.
 * The truncate must come first so that the table afterwards holds only the rows inserted here;
 * running it later would delete rows just inserted. Each row pairs a numeric editid and a ruleno
 * with a JSON config listing one rule's editable fields, and failures go to InfluxLogger through
 * log() without stopping later statements.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * As a Kotlin object this is a single shared instance, so the four SQL strings are built once, on
 * first access, and every call to ddl() or run() reuses them. The four statement properties are
 * named in both ddl() and run(). Adding, removing or reordering a batch means changing both lists
 * the same way; otherwise the statements ddl() reports and the statements run() executes drift
 * apart. Each batch is a separate string, so each reaches the database as one statement and
 * succeeds or fails on its own.
 */
object V250929a_updateData_ruleEditor : IPatchRunner {
    /**
     * Empties rule_editor before any insert runs, discarding every existing row, including rows
     * for rules not defined in the batches below. When all four statements succeed, the table ends
     * with exactly the 26 rows from the three insert batches. The backtick quoting of the table
     * name is MySQL-style identifier syntax. trimIndent() has nothing to strip from this single
     * line. If this statement fails, run() still goes on with the inserts, which then land on top
     * of whatever rows were already present.
     */
    val truncateTable = """truncate table `rule_editor` ;""".trimIndent()

    /**
     * First batch of eight rows, with editids 19, 30, 32, 33, 34, 37, 38 and 39. In every row the
     * editid equals the digits of ruleno, and the ruleno column repeats the ruleno key inside the
     * JSON, for example editid 19 with 'rule19'. Each config is a JSON object with ruleno, name,
     * remark and a fields array. Each field entry gives field, label, editor and required, and may
     * add default, options, itemFields, outputField or visibleWhen. The JSON sits inside a
     * single-quoted SQL literal, so it must contain no unescaped single quote.
     */
    val sqlInsertData = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
(19, '{
  "ruleno": "rule19",
  "name": "Rule19PrelockingCirclePointOnMainroad",
  "remark": "rule19用于用于提前锁定主干道目标区域旋转点的方向。。",
  "fields": [
    {
      "field": "name",
      "label": "规则名称",
      "editor": "string",
      "required": true
    },
    {
	  "field": "area",
	  "label": "目标区域",
	  "editor": "Area2D",
	  "required": true
	},
    {
      "field": "dir",
      "label": "锁定方向，例 90,-90",
      "editor": "multiRobot",
      "required": true
    }
  ]
}', 'rule19'),

(30, '{
    "ruleno": "rule30",
    "name": "Rule30MaxChasByGoal",
    "remark": "Rule30规则用于限制特定业务类型的最大AGV数量。",
    "fields": [
         {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "出库区域货架",
            "itemFields": [
                {
                    "field": "bizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "出库业务类型"
                },
                {
                    "field": "max",
                    "editor": "number",
                    "required": true,
                    "label": "最大AGV数量"
                }
            ]
        }
    ]
}', 'rule30'),

(32, '{
  "ruleno": "rule32",
  "name": "Rule32PlusLocking",
  "remark": "rule32用于途径/进入指定区域 则关联锁定附加区域。",
  "fields": [
    {
      "field": "name",
      "label": "规则名称",
      "editor": "string",
      "required": true
    },
    {
	  "field": "from",
	  "label": "碰撞",
	  "editor": "Area2D",
	  "required": true
	},
    {
      "field": "goal",
      "label": "目的",
      "editor": "Area2D",
      "required": true
    },
    {
      "field": "pluslist",
      "label": "附加锁定",
      "editor": "areaList",
      "required": true
    }
  ]
}', 'rule32'),

(33, '{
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

(34, '{
  "ruleno": "rule34",
  "name": "Rule34ZonePriority",
  "remark": "rule34用于设置区域优先级，可以定义多个优先区域（例如断头路），参考点坐标选取远离场景的位置，离参考点越近，优先级越高。",
  "fields": [
    {
      "field": "areaType",
      "label": "区域类型",
      "editor": "select",
      "required": true,
      "default": "type1",
      "options": [
        {"value": "type1", "label": "断头路类型"},
        {"value": "type2", "label": "出入库类型"}
      ]
    },
    {
      "field": "items_type1",
      "label": "断头路配置",
      "editor": "array",
      "required": true,
      "outputField": "items",
      "itemFields": [
        {"field": "name", "label": "名称", "editor": "string", "required": true},
        {"field": "zone", "label": "区域范围", "editor": "Area2D", "required": true},
        {"field": "xref", "label": "X参考点", "editor": "number", "required": true},
        {"field": "yref", "label": "Y参考点", "editor": "number", "required": true}
      ],
      "visibleWhen": { "field": "areaType", "value": "type1" } 
    },
    {
      "field": "items_type2",
      "label": "出入库配置",
      "editor": "array",
      "required": true,
      "outputField": "items",
      "itemFields": [
        {"field": "name", "label": "名称", "editor": "string", "required": true},
        {"field": "zone", "label": "区域", "editor": "Area2D", "required": true},
        {"field": "priority", "label": "业务类型", "editor": "number", "required": true}
      ],
      "visibleWhen": { "field": "areaType", "value": "type2" } 
    }
  ]
}', 'rule34'),

(37, '{
    "ruleno": "rule37",
    "name": "Rule37BetterParking",
    "remark": "Rule37规则用于泊车时动态选择更优的泊车点。",
    "fields": [
        {
            "field": "enabled",
            "label": "是否启用",
            "editor": "boolean",
            "required": true,
            "default": true
        },
        {
            "field": "safemeters",
            "label": "安全距离",
            "editor": "number",
            "required": true
        },
        {
            "field": "xonly",
            "label": "是否根据x坐标判断邻近距离",
            "editor": "boolean",
            "required": true
        },
        {
            "field": "yonly",
            "label": "是否根据y坐标判断邻近距离",
            "editor": "boolean",
            "required": true
        },
        {
            "field": "area",
            "label": "适用",
            "editor": "Area2D",
            "required": true
        },
        {
            "field": "skipbusyroad",
            "editor": "boolean",
            "required": false,
            "label": "是否跳过繁忙的巷道"
        }
    ]
}', 'rule37'),

(38, '{
    "ruleno": "rule38",
    "name": "Rule38PrelockDirection",
    "remark": "Rule38规则用于根据优先级提前锁定全路径的方向。",
    "fields": [
        {
            "field": "nowayCarAsObstacle",
            "editor": "boolean",
            "required": true,
            "label": "锁定全路径",
            "default": true
        },
        {
            "field": "enabled",
            "editor": "boolean",
            "required": false,
            "label": "启用方向锁",
            "default": true
        }
    ]
}', 'rule38'),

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
                    "label": "入库业务类型"
                },
                {
                    "field": "currentbizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "边出边入业务类型:"
                }
            ]
        }
    ]
}', 'rule39');
        """.trim()

    /**
     * Second batch of nine rows, with editids 41, 43, 44, 48, 52, 56, 58, 60 and 64, keeping the
     * same pairing of editid with ruleno digits. Rules 48 and 64 each have a select field named
     * areaType with options type1 and type2, plus array fields items_type1 and items_type2. Their
     * visibleWhen names areaType with the matching value, and their outputField is xlist or ylist.
     * Like the first batch, this string uses trim(), which removes only the leading and trailing
     * whitespace and keeps the indentation inside the JSON.
     */
    val sqlInsertData2 = """
        INSERT INTO rule_editor (editid, config, ruleno) VALUES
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
                    "label": "出库业务类型"
                },
                {
                    "field": "optbizlist",
                    "editor": "multiSelect",
                    "required": true,
                    "label": "出库业务类型"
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

(43, '{
    "ruleno": "rule43",
    "name": "Rule43DisableAvoidingMove",
    "remark": "Rule43规则用于停用被动避让移动。",
    "fields": [
        {
            "field": "disabled",
            "editor": "boolean",
            "required": true,
            "label": "停用被动避让移动",
            "default": true
        }
    ]
}', 'rule43'),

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

(48, '{
  "ruleno": "rule48",
  "name": "Rule48RoadwayLocking",
  "remark": "rule48用于锁定巷道内AGV的运行方向，确保AGV在巷道内按指定方向行驶。",
  "fields": [
    {
      "field": "areaType",
      "label": "巷道类型",
      "editor": "select",
      "required": true,
      "default": "type1",
      "options": [
        {"value": "type1", "label": "垂直巷道"},
        {"value": "type2", "label": "水平巷道"}
      ]
    },
    {
      "field": "items_type1",
      "label": "垂直巷道",
      "editor": "array",
      "required": true,
      "outputField": "xlist",
      "itemFields": [
        {"field": "xlist", "label": "x坐标列表，例（100,102)", "editor": "roadwaySelector", "required": true, "roadwayAxis": "x"}
      ],
      "visibleWhen": { "field": "areaType", "value": "type1" } 
    },
    {
      "field": "items_type2",
      "label": "水平巷道",
      "editor": "array",
      "required": true,
      "outputField": "ylist",
      "itemFields": [
        {"field": "yarray", "label": "y坐标列表，例（100,102)", "editor": "roadwaySelector", "required": true, "roadwayAxis": "y"}
      ],
      "visibleWhen": { "field": "areaType", "value": "type2" } 
    },
    {"field": "name", "label": "名称", "editor": "string", "required": false ,"default": "巷道方向锁"},
     {"field": "enable_orientation_service", "label": "是否启用", "editor": "boolean", "required": true ,"default": true}
  ]
}', 'rule48'),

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
            "label": "业务类型"
        },
        {
                    "field": "byDistance",
                    "editor": "boolean",
                    "required": false,
                    "label": "按距离优先绑定"
                }
    ]
}', 'rule52'),

(56, '{
    "ruleno": "rule56",
    "name": "Rule56SortingAtIOZone",
    "remark": "Rule56规则用于取放按照顺序排列。",
    "fields": [
        {
            "field": "name",
            "label": "名称",
            "editor": "string",
            "required": true
        },
        {
            "field": "zone",
            "label": "安全距离",
            "editor": "Area2D",
            "required": true
        },
        {
            "field": "by_height",
            "label": "根据高度",
            "editor": "number",
            "required": true,
            "default": 0
        },
        {
            "field": "by_distance",
            "label": "根据距离",
            "editor": "number",
            "required": true,
            "default": 1
        },
        {
            "field": "by_height2",
            "editor": "number",
            "required": false,
            "label": "根据高度2",
            "default": 1
        },
        {
            "field": "by_itemno",
            "label": "根据单号名",
            "editor": "number",
            "required": true,
            "default": 0
        },
        {
            "field": "by_itemid",
            "editor": "number",
            "required": false,
            "label": "根据单号ID",
            "default": 1
        }
    ]
}', 'rule56'),

(58, '{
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
                    "label": "x方向移动量"
                }
            ]
        }
    ]
}', 'rule58'),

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
                    "editor": "number",
                    "required": true,
                    "label": "入库业务类型"
                },
                {
                    "field": "outflag",
                    "editor": "number",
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

(64, '{
  "ruleno": "rule64",
  "name": "Rule64RoadwayList",
  "remark": "rule64用于定义巷道。",
  "fields": [
    {
      "field": "areaType",
      "label": "巷道类型",
      "editor": "select",
      "required": true,
      "default": "type1",
      "options": [
        {"value": "type1", "label": "垂直巷道"},
        {"value": "type2", "label": "水平巷道"}
      ]
    },
    {
      "field": "items_type1",
      "label": "垂直巷道",
      "editor": "array",
      "required": true,
      "outputField": "xlist",
      "itemFields": [
        {"field": "xarray", "label": "x坐标列表，例（100,102)", "editor": "roadwaySelector", "required": true}
      ],
      "visibleWhen": { "field": "areaType", "value": "type1" } 
    },
    {
      "field": "items_type2",
      "label": "水平巷道",
      "editor": "array",
      "required": true,
      "outputField": "ylist",
      "itemFields": [
        {"field": "yarray", "label": "y坐标列表，例（100,102)", "editor": "roadwaySelector", "required": true}
      ],
      "visibleWhen": { "field": "areaType", "value": "type2" } 
    },
    {"field": "name", "label": "名称", "editor": "string", "required": true ,"default": "巷道方向锁"}
  ]
}', 'rule64');
       """.trim()

    /**
     * Third batch of nine rows, with editids 65, 75, 76, 79, 82, 88, 89, 90 and 91. Rules 65, 79,
     * 88 and 91 each carry a single boolean enabled field defaulting to true. Numeric defaults are
     * JSON numbers, for example rule75 height 0.1 and prepare_height_limit 1.0, and seconds 90
     * inside rule90's items. The backticks in rule65's remark are plain characters inside the
     * quoted literal. This string uses trimIndent(): the INSERT line starts at column zero, so no
     * common indent is stripped and only the blank first and last lines go.
     */
    val sqlInsertData3 = """
INSERT INTO rule_editor (editid, config, ruleno) VALUES
(65, '{
    "ruleno": "rule65",
    "name": "Rule65DeadlockBlockerAsObstacle",
    "remark": "Rule65规则用于死锁友车(``相互挡路``)视作障碍物。",
    "fields": [
        {
            "field": "enabled",
            "editor": "boolean",
            "required": true,
            "label": "死锁友车(``相互挡路``)视作障碍物",
            "default": true
        }
    ]
}', 'rule65'),

(75, '{
    "ruleno": "rule75",
    "name": "Rule75LiftBeforeParking",
    "remark": "Rule75规则用于泊车前自动收叉。",
    "fields": [
        {
            "field": "height",
            "editor": "number",
            "required": true,
            "label": "收叉高度",
            "default": 0.1
        },
        {
            "field": "yaw",
            "editor": "number",
            "required": true,
            "label": "抱叉角度",
            "default": 0
        },
        {
            "field": "enabled",
            "editor": "boolean",
            "required": false,
            "label": "是否启用泊车收叉",
            "default": true
        },
        {
            "field": "prepare_height_limit",
            "editor": "number",
            "required": true,
            "label": "预备动作高度限制",
            "default": 1.0
        }
    ]
}', 'rule75'),

(76, '{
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
                    "editor": "multiRobot",
                    "required": true,
                    "label": "小车列表，例 1,2 （英文逗号）"
                }
            ]
        }
    ]
}', 'rule76'),

(79, '{
    "ruleno": "rule79",
    "name": "Rule79AdjustAngleAtWorkingPoint",
    "remark": "Rule79规则用于在工作点位取放货之前 先调整车体朝向。",
    "fields": [
        {
            "field": "enabled",
            "editor": "boolean",
            "required": true,
            "label": "是否启用",
            "default": true
        }
    ]
}', 'rule79'),

(82, '{
    "ruleno": "rule82",
    "name": "Rule82sharedRoads",
    "remark": "Rule82规则用于配置交管路段的坐标。",
    "fields": [
        {
            "field": "items",
            "editor": "array",
            "required": true,
            "label": "交管区域",
            "itemFields": [
                {
                    "field": "road",
                    "editor": "string",
                    "required": true,
                    "label": "交管路段名"
                },
                {
                    "field": "area",
                    "editor": "Area2D",
                    "required": true,
                    "label": "交管区域"
                }
            ]
        }
    ]
}', 'rule82'),

(88, '{
    "ruleno": "rule88",
    "name": "Rule88RandomBreakDeadlockLoop",
    "remark": "Rule88规则用于发现死锁循环时，随机牺牲某辆车作为全局障碍物。",
    "fields": [
        {
            "field": "enabled",
            "editor": "boolean",
            "required": true,
            "label": "是否启用",
            "default": true
        }
    ]
}', 'rule88'),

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
            "field": "firstcell",
            "editor": "string",
            "required": true,
            "label": "1号中转库位名"
        },
        {
            "field": "secondcell",
            "editor": "string",
            "required": true,
            "label": "2号中转库位名"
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
                    "label": "业务类型"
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
                    "label": "锁定时长",
                    "default": 90
                }
            ]
        }
    ]
}', 'rule90'),

(91, '{
    "ruleno": "rule91",
    "name": "Rule91EnableSharedRoadsService",
    "remark": "Rule91规则用于启用交管接口服务。",
    "fields": [
        {
            "field": "enabled",
            "editor": "boolean",
            "required": true,
            "label": "是否启用",
            "default": true
        }
    ]
}', 'rule91');
       """.trimIndent()

    /**
     * Writes one entry to InfluxLogger under InfluxTable.root, tagged with this object's simple
     * class name and the given method name. msg defaults to the string called, so log(method)
     * alone records that the method was entered. Any other value is passed on unchanged as Any, so
     * callers may hand over a string or another object. The -1L argument is forwarded unchanged on
     * every call.
     */
    private fun log(method: String, msg: Any = "called") {
        // javaClass on a Kotlin object resolves to the object's own class, so simpleName yields
        // V250929a_updateData_ruleEditor. Every entry from this runner therefore carries that name
        // alongside the method argument.
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * Returns the same four statements that run() executes, in the same order: the truncate, then
     * sqlInsertData, sqlInsertData2 and sqlInsertData3. Each call builds a new read-only list over
     * the stored strings. The order matters to anything that executes this list in sequence,
     * because a truncate placed after an insert would wipe out that batch's rows. The trailing
     * comma after the last element is allowed by Kotlin and adds no element.
     */
    override fun ddl(): List<String> {
        return listOf(
            truncateTable, sqlInsertData, sqlInsertData2, sqlInsertData3,
        )
    }

    /**
     * Executes the statements one at a time through JdbcTemplate.execute, which runs a single
     * static SQL string each time. This method opens no transaction, so each statement takes
     * effect independently of the others. For example, if the truncate succeeds and sqlInsertData2
     * fails, the table ends with the 8 rows of the first batch and the 9 rows of the third, 17 in
     * all. Because every failure is caught below, run() returns normally even when all four
     * statements fail.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Local helper that fixes the method name to run. Each warning from the loop below is
        // therefore logged under run, and only the message text varies.
        fun _log(msg: Any) = log("run", msg)

        // 逐条执行，失败只记录警告，继续执行后续语句
        for (sql in listOf(truncateTable, sqlInsertData, sqlInsertData2, sqlInsertData3)) {
            // runCatching catches any Throwable thrown by execute, such as Spring's
            // DataAccessException, and onFailure only logs it; nothing is rethrown or retried, and
            // the loop moves on to the next string. The logged text is WARNING followed by the
            // exception message. When the exception has no message, string interpolation prints
            // null, so the entry reads WARNING null.
            runCatching { jdbc.execute(sql) }.onFailure { e ->
                _log("WARNING ${e.message}")
            }
        }
    }
}
