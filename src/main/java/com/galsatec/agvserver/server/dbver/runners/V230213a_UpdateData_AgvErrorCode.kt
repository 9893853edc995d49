/*
 * Renames five fault codes in agv_error_code with one UPDATE. ddl() returns the same statement
 * that run() executes, and the remaining overrides just defer to the IPatchRunner defaults.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 更新三联码及料箱码相关故障名称
 */
object V230213a_UpdateData_AgvErrorCode : IPatchRunner {
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    /**
     * The WHERE list matches the CASE branches, so every touched row gets a new name and ELSE only
     * keeps the name if the two lists diverge; e.g. 36212 receives the same name as 35209.
     */
    private val SQL_updaterows = """
update agv_error_code set
    error_name=case error_code 
        when 35208 then '三联码视觉识别失败'
        when 35209 then '三联码位置或角度偏离较大'
        when 36207 then '料箱码检查不通过'
        when 36212 then '三联码位置或角度偏离较大'
        when 36213 then '三联码视觉识别失败'
        else error_name 
    end
where
    error_code in (35208, 35209, 36207, 36212, 36213)
    """.trim()

    override fun ddl(): List<String> {
        return listOf(SQL_updaterows)
    }

    /**
     * The tables snapshot is ignored; rerunning simply writes identical names again.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.update(SQL_updaterows)
    }

    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }
}
