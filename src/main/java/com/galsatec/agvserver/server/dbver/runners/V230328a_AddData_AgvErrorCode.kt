/*
 * Seeds twelve fault rows into agv_error_code: seven level-1 codes of type 21 and five level-3
 * fork-clamp codes across types 35–38. A single multi-row INSERT IGNORE is both what ddl() reports
 * and what run() executes.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 抱叉故障补充
 */
object V230328a_AddData_AgvErrorCode : IPatchRunner {
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    /**
     * type_code is the first two digits of error_code and item_code the last two, e.g. 35365 gives
     * type 35 and item '65'; IGNORE leaves any code already present untouched.
     */
    private val SQL_insert="""
INSERT ignore INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) 
values
(21118,21,1,'电量低于设定阈值','18','AGV'),
(21119,21,1,'下相机连接异常','19','AGV'),
(21120,21,1,'抱叉相机连接异常','20','AGV'),
(21121,21,1,'上相机连接异常','21','AGV'),
(21122,21,1,'前雷达连接异常','22','AGV'),
(21123,21,1,'后雷达连接异常','23','AGV'),
(21124,21,1,'电池通信丢失','24','AGV'),
(35361,35,3,'抱叉机构：放货时，出叉后，边缘有箱子(疑似箱子打滑)','61','AGV'),
(35365,35,3,'抱叉机构：放货时，收叉后，边缘有箱子','65','AGV'),
(36361,36,3,'抱叉机构：放货时，出叉后，边缘有箱子(疑似箱子打滑)','61','AGV'),
(37351,37,3,'抱叉机构：放货时，出叉后，边缘有箱子(疑似箱子打滑)','51','AGV'),
(38351,38,3,'抱叉机构：放货时，出叉后，边缘有箱子(疑似箱子打滑)','51','AGV');""".trimIndent()

    override fun ddl(): List<String> {
        return listOf(SQL_insert)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The single statement is sent as a one-entry batch.
        jdbc.batchUpdate(SQL_insert)
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }
}
