/*
 * Contract for one database patch step: the database kinds it targets, its DDL and a run step
 * given the template and known tables, plus helpers for the schema name and for checking whether a
 * column exists.
 */
package com.galsatec.agvserver.server.dbver

import java.sql.Types
import org.springframework.jdbc.core.JdbcTemplate

interface IPatchRunner {

    /**
     * 表示这个运行器希望在哪些种类的数据库下运行.
     * */
    fun dblist(): List<String> = listOf("mysql")

    fun ddl(): List<String>
    fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>)

    /**
     * Unlike DbverDAOImpl, a blank MYSQL_DB value is returned unchanged and is not trimmed.
     */
    fun tableschema(): String {
        val name = System.getenv("MYSQL_DB")
        if (name == null) return "agv"
        return name
    }

    fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {

        val sql = "select count(1) as icount from information_schema.columns where ? in (table_catalog, table_schema) and table_name=? and column_name=?"
        val ss = arrayOf<Any?>(dbname, tablename, columnname)
        val ii = intArrayOf(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR)

        val c = jdbc.queryForObject(sql, ss, ii, Int::class.java)
        // True when at least one column matches; a null count counts as absent.
        return c != null && c > 0
    }

}
