/*
 * Adds srcalias and dstalias columns to ioswap_box and fills them from the aliasno of the
 * map_shelf_stack rows matching srccellid and dstcellid. run adds each column only if the metadata
 * lacks it. It runs the fill whenever at least one column was added.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V230104a_AddColumn_IOSwapBox_srcalias : IPatchRunner {
    private val SQL_addcolumn_srcalias ="alter table ioswap_box add column srcalias varchar(50) null comment '取货库位别名'"
    private val SQL_addcolumn_dstalias ="alter table ioswap_box add column dstalias varchar(50) null comment '放货库位别名'"
    /**
     * Left joins leave an alias null when its cell id has no stack; with no where clause, every
     * row is rewritten.
     */
    private val SQL_update_ioswapbox_cellalias = """update
ioswap_box b 
left outer join map_shelf_stack c1 on b.srccellid=c1.stack_id 
left outer join map_shelf_stack c2 on b.dstcellid=c2.stack_id 
set 
b.srcalias=c1.aliasno,
b.dstalias=c2.aliasno"""


    override fun ddl(): List<String> {
        return listOf(
            SQL_addcolumn_srcalias,
            SQL_addcolumn_dstalias,
            SQL_update_ioswapbox_cellalias
        )
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        var runupdateflag=false
        val t=tables["ioswap_box"]
        // With != true, a missing table entry counts as a missing column, so the alter still runs.
        if(t?.columns?.any { c-> c.columnname.equals("srcalias",true) } != true) {
            runupdateflag=true
            jdbc.update(SQL_addcolumn_srcalias)
        }
        val t2=tables["ioswap_box"]
        if(t2?.columns?.any { c-> c.columnname.equals("dstalias",true) } != true) {
            runupdateflag=true
            jdbc.update(SQL_addcolumn_dstalias)
        }
        if(runupdateflag){
            jdbc.update(SQL_update_ioswapbox_cellalias)
        }
    }

}
