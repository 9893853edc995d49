/*
 * Holds a table's name with its column and index descriptions.
 */
package com.galsatec.agvserver.server.dbver

class TableInfo { // 表信息
    var tablename:String? = null
    var columns: MutableList<ColumnInfo> = ArrayList()
    var indexes: MutableList<IndexInfo> = ArrayList()

}
