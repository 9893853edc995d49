/*
 * Describes one index by table, name and column names; matches ignores column order and
 * duplicates.
 */
package com.galsatec.agvserver.server.dbver

class IndexInfo { // 索引信息
    var tableName:String? = null
    var indexName:String? = null
    var columns:MutableList<String> = ArrayList()

    fun matches(cols:List<String>): Boolean {
        return cols.containsAll(columns) && columns.containsAll((cols))
    }
}
