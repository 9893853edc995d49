/*
 * Spring DAO for the sys_db_ver version table and for reading table, column and index metadata of
 * one schema from information_schema. Every method requires the injected JdbcTemplate. The schema
 * name comes from MYSQL_DB and falls back to "agv" when that is unset or blank. Rows are mapped to
 * beans by column label, and index rows are grouped into one IndexInfo per table and index.
 */
package com.galsatec.agvserver.server.dbver

import java.sql.Types
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
open class DbverDAOImpl: IDbverDAO {

    @Autowired
    var jdbc: JdbcTemplate? = null

    /**
     * Read once when the bean is built and trimmed, so surrounding spaces in the variable are
     * ignored.
     */
    private val tableschema: String = System.getenv("MYSQL_DB").let { name ->
        if (name.isNullOrBlank()) "agv" else name.trim()
    }

    /**
     * BeanPropertyRowMapper matches result labels to properties, so the SQL aliases must match the
     * field names; underscored labels such as table_name map to tableName.
     */
    private val tablemapper = BeanPropertyRowMapper(TableInfo::class.java)
    private val columnmapper = BeanPropertyRowMapper(ColumnInfo::class.java)
    private val indexmapper = BeanPropertyRowMapper(IndexColumn::class.java)

    override fun getVersionList(): List<String> {
        require(jdbc != null) { "expecting db != null" }
        return jdbc!!.queryForList(
            "select verid from sys_db_ver", String::class.java)!!
    }

    override fun save(info: DbverInfo) {
        require(jdbc != null) { "expecting db != null" }

        val args = arrayOf<Any?>(info.verid, info.content)
        val args_types = intArrayOf(Types.VARCHAR, Types.VARCHAR)

        jdbc!!.update("insert into sys_db_ver(verid, content) " +
            "values(?, ?)", args, args_types)
    }

    override fun loadtables(): List<TableInfo> {
        require(jdbc != null) { "expecting db != null" }

        // The schema name is matched against either the catalog column or the schema column.
        val sql = """
select 
    table_name as tablename 
from 
    information_schema.tables 
where 
    ? in (table_catalog, table_schema)"""

        val ss = arrayOf<Any?>(tableschema)
        val ints = intArrayOf(Types.VARCHAR)

        return jdbc!!.query(sql, ss, ints, tablemapper)
    }

    override fun loadcolumns(): List<ColumnInfo> {
        require(jdbc != null) { "expecting db != null" }

        // charmaxlen is clamped to 2147483647 so very large text lengths fit the Int field, and
        // null lengths, precisions and scales become 0.
        val sql = """
select 
    table_name as tablename,
    column_name as columnname, 

    case is_nullable when 'YES' then 1 else 0 end as nullable,
    data_type as datatype,
    
    case when CHARACTER_MAXIMUM_LENGTH is null then 0
         when CHARACTER_MAXIMUM_LENGTH > 2147483647 then 2147483647
         else CHARACTER_MAXIMUM_LENGTH end as charmaxlen,
    case when NUMERIC_PRECISION is null then 0 else NUMERIC_PRECISION end as nummaxlen,
    case when NUMERIC_SCALE is null then 0 else NUMERIC_SCALE end as numscale
from 
    information_schema.columns 
where 
    ? in (table_schema, table_catalog)
order by TABLE_NAME, ORDINAL_POSITION
            """

        val ss = arrayOf<Any?>(tableschema)
        val ints = intArrayOf(Types.VARCHAR)

        return jdbc!!.query(sql, ss, ints, columnmapper)
    }

    override fun loadindexes(): List<IndexInfo> {
        require(jdbc != null) { "expecting db != null" }

        val sql = """
select 
    table_name,
    index_name,
    column_name
from 
    information_schema.STATISTICS 
where 
    ? in (table_schema, table_catalog)
order by TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX
            """

        val ss = arrayOf<Any?>(tableschema)
        val ints = intArrayOf(Types.VARCHAR)

        val columns = jdbc!!.query(sql, ss, ints, indexmapper)

        val imap = mutableMapOf<String, IndexInfo>()
        // Key is "table:index", for example "orders:PRIMARY"; groupBy keeps query order, so each
        // group's columns stay in SEQ_IN_INDEX order.
        val groups = columns.groupBy { arrayOf(it.tableName, it.indexName).joinToString(":") }
        for((key, cl) in groups) {

            if(cl.isEmpty()) continue

            val first = cl.first()
            val idx = imap.getOrPut(key) {
                IndexInfo().also {
                    it.tableName = first.tableName
                    it.indexName = first.indexName
                }
            }

            // Null column names are dropped, so an index can end up with fewer columns than it has
            // rows.
            idx.columns.addAll(cl.mapNotNull { it.columnName })
        }

        return imap.values.toList()
    }

}
