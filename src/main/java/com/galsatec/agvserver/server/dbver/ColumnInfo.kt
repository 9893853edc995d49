/*
 * Holds metadata for one information_schema column; numeric limits default to zero.
 */
package com.galsatec.agvserver.server.dbver

class ColumnInfo {

    var tablename: String? = null
    var columnname: String? = null

    var datatype: String? = null

    var nullable: Boolean = false
    var charmaxlen: Int = 0
    var nummaxlen: Int = 0
    var numscale: Int = 0

}
