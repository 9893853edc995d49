/*
 * Deletes the modules whose id is reports, run-report or prod-adm from sys_module, together with
 * any module whose pid is one of them. It then deletes the sys_role_module rows that point at
 * those three ids. run executes exactly the list that ddl() returns, in that order. A failure is
 * logged as a warning and the next statement still runs.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

// sys_module 删除3个模块
object V250411a_DeleteData_sys_module: IPatchRunner {
    private fun log(method:String, msg: Any?="called") = InfluxLogger.log(InfluxTable.root, -1, this.javaClass.simpleName, method, msg)

    /**
     * This id list is inlined into both deletes through compile-time string templates.
     */
    private const val sqlModules = " 'reports', 'run-report', 'prod-adm' "
    private const val sqlDelete1 = " delete from sys_module where id in ( $sqlModules ) or pid in ( $sqlModules ) "
    /**
     * Only the three listed ids are unlinked here; child modules removed by pid keep any
     * sys_role_module rows.
     */
    private const val sqlDelete2 = " delete from sys_role_module where module_id in ( $sqlModules ) "

    override
    fun ddl(): List<String> { return listOf(sqlDelete1, sqlDelete2) }

    override
    fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        with( ddl() ) {
            this.forEach {
                try {
                    jdbc.execute( it )
                } catch(e: Throwable) {
                    runLog("WARNING ${e.message}")
                }
            }
        }
    }

    private fun runLog(msg: Any?) { log("run", msg) }
}
