/*
 * Holds one table, index and column name triple, all initially null.
 */
package com.galsatec.agvserver.server.dbver

class IndexColumn{
    var tableName:String? = null
    var indexName:String? = null
    var columnName:String? = null
}
