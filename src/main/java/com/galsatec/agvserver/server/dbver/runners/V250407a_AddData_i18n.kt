/*
 * Refreshes the English and Japanese translations for six fixed cn terms in sys_i18n. run()
 * executes ddl()'s two statements in order: it deletes the rows for those terms, then inserts all
 * six again. Each statement has its own try block, so a failed delete still lets the insert run,
 * and errors are only logged. The tables map is not consulted, so the statements run on every
 * call.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

object V250407a_AddData_i18n  : IPatchRunner{

    /**
     * <pre>
     * -- 新增了一些翻译词
     * delete from sys_i18n where cn in('停车区', '充电区', '换电区', '料箱拣选区', '移动货架区', '自动门');
     *
     * INSERT IGNORE INTO sys_i18n (cn,`en`,jp) VALUES
     * 	 ('停车区','Parking Area','駐車エリア'),
     * 	 ('充电区','Charging Area','充電エリア'),
     * 	 ('换电区','Battery Swap Area','バッテリー交換エリア'),
     * 	 ('料箱拣选区','Container Picking Area','コンテナピッキングエリア'),
     * 	 ('移动货架区','Mobile Rack Area','モバイルラックエリア'),
     * 	 ('自动门','Automatic Door','自動ドア');
     * </pre>
     */
    const val sqlDelete = """delete from sys_i18n where cn in ('停车区', '充电区', '换电区', '料箱拣选区', '移动货架区', '自动门')"""
    /**
     * Because the delete runs first, rows already stored for these six cn values are removed
     * before INSERT IGNORE runs. A duplicate-key conflict therefore cannot make it keep an older
     * translation.
     */
    const val sqlInsert = "INSERT IGNORE INTO sys_i18n (cn,en,jp) VALUES\n" +
            "\t ('停车区','Parking Area','駐車エリア'),\n" +
            "\t ('充电区','Charging Area','充電エリア'),\n" +
            "\t ('换电区','Battery Swap Area','バッテリー交換エリア'),\n" +
            "\t ('料箱拣选区','Container Picking Area','コンテナピッキングエリア'),\n" +
            "\t ('移动货架区','Mobile Rack Area','モバイルラックエリア'),\n" +
            "\t ('自动门','Automatic Door','自動ドア');\n"


    /**
     * Logs under InfluxTable.root with robotid -1 and this object's class name.
     */
    private fun log(addinfo: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.root, robotid = -1L,
            javaClass.simpleName,
            addinfo, msg
        )
    }

    override fun ddl(): List<String> = listOf(sqlDelete, sqlInsert)

    /**
     * Repeated calls delete and re-insert the same six rows, so the stored translations end up the
     * same each time.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        ddl().forEach {
            try{
                // execute is called once per statement. A failure is logged, and the loop moves on
                // to the next statement.
                jdbc.execute(it)
            }catch(ex:Throwable){
                runLog("WARNING ${ex.message}")
            }
        }
    }

    private fun runLog(msg: Any?) = log("run", msg)
}
