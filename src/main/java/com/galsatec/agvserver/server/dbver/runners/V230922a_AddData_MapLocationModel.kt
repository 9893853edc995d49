/*
 * Patch runner that inserts one map location model row for the automatic gate, code autogate, with
 * order_no 6. If map_location_model is absent from the table map, run only logs a warning and
 * returns.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 添加：自动门
 */
object V230922a_AddData_MapLocationModel:IPatchRunner {
    /**
     * INSERT IGNORE turns a duplicate-key rejection into a warning, so a rerun does not throw when
     * a unique key already holds this row.
     */
    val SQL_addata = """
        INSERT IGNORE INTO map_location_model (model_name,model_code,icon_url,creator_id,updator_id,order_no) VALUES
            ('自动门','autogate','/images/autogate.jpg',1,1,6)
    """.trimIndent()
    private fun info(method:String,msg:Any?="called")= InfluxLogger.log(InfluxTable.root,-1,this::class.java.simpleName,method,msg)
    override fun ddl(): List<String> = listOf(SQL_addata)
    private fun runLog(msg:Any?) = info("run",msg)
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // This runner does not create the missing table; it returns without throwing.
        if(tables.containsKey("map_location_model").not()){
            runLog("WARNING table `map_location_model` not found")
            return
        }
        runLog(SQL_addata)
        jdbc.update(SQL_addata)
    }
}
