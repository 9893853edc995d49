/*
 * Rewrites the rule_editor row with editid 89, whose config column holds a JSON form definition
 * for rule89. run deletes the row and then inserts it again, catching and logging any failure of
 * each statement so the second still runs. ddl lists the same two statements in the same order.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 插入rule_editor 规则89
 */
object V260310a_updateData_ruleEditor_rule89 : IPatchRunner {

    /**
     * This editid must match the 89 in the insert, so that the row removed here is the one being
     * replaced.
     */
    val sqlDelData =
        "DELETE FROM rule_editor WHERE editid in (89);"

    /**
     * The JSON sits inside a single-quoted SQL literal, so it must contain no single quote, and
     * each \n becomes a line break inside the stored config. It defines six fields, all marked
     * required: from and goal use the Area2D editor, onlyFirstTransit is a boolean defaulting to
     * true, and the rest are strings. Its ruleno value matches the ruleno column value.
     */
    val sqlUpdateData =
        "INSERT INTO rule_editor (editid, config, ruleno) VALUES(89, '{\n" +
                "  \"ruleno\": \"rule89\",\n" +
                "  \"name\": \"Rule89TransitPoint\",\n" +
                "  \"remark\": \"Rule89规则用于小车位于from区域，前往goal区域，任务一分为二：从起点去firstcell，从secondcell去终点。\",\n" +
                "  \"fields\": [\n" +
                "    {\n" +
                "      \"field\": \"name\",\n" +
                "      \"editor\": \"string\",\n" +
                "      \"required\": true,\n" +
                "      \"label\": \"规则名(可随意：例如LD02)\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"field\": \"from\",\n" +
                "      \"editor\": \"Area2D\",\n" +
                "      \"required\": true,\n" +
                "      \"label\": \"小车所在\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"field\": \"goal\",\n" +
                "      \"editor\": \"Area2D\",\n" +
                "      \"required\": true,\n" +
                "      \"label\": \"前往\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"field\": \"firstcell\",\n" +
                "      \"editor\": \"string\",\n" +
                "      \"required\": true,\n" +
                "      \"label\": \"1号中转库位名\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"field\": \"onlyFirstTransit\",\n" +
                "      \"editor\": \"boolean\",\n" +
                "      \"required\": true,\n" +
                "      \"label\": \"是否跳过2号点位\",\n" +
                "      \"default\": true\n" +
                "    },\n" +
                "    {\n" +
                "      \"field\": \"secondcell\",\n" +
                "      \"editor\": \"string\",\n" +
                "      \"required\": true,\n" +
                "      \"label\": \"2号中转库位名\"\n" +
                "    }\n" +
                "  ]\n" +
                "}', 'rule89');\n"

    private fun log(method:String,msg:Any?="called") {
        InfluxLogger.log(InfluxTable.root,-1, javaClass.simpleName,method,msg)
    }

    override fun ddl(): List<String> = listOf(
        sqlDelData,
        sqlUpdateData
    )

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        fun runLog(msg: Any) = log("run", msg)

        listOf(
            sqlDelData,
            sqlUpdateData
        ).forEach { sql ->
            try{
                jdbc.execute(sql)
            }catch (e:Throwable){
                // Only the message is logged, and the exception is not rethrown.
                runLog("WARNING ${e.message}")
            }
        }
    }

}
