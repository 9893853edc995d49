/*
 * Holds one shelf row and its scene, and maps query results onto it through a Spring
 * BeanPropertyRowMapper that fills the four mutable properties by column name.
 */
package com.galsatec.agvserver.server.disabledshelf

import org.springframework.jdbc.core.BeanPropertyRowMapper

open class ShelfInfo {
    var shelfid: Long = 0
    var shelfname: String = ""
    var sceneid: Long = 0
    var scenename: String = ""

    override fun toString(): String {
        return "ShelfInfo(shelfid=$shelfid, shelfname='$shelfname', sceneid=$sceneid, scenename='$scenename')"
    }

    companion object {
        val ROWMAPPER = BeanPropertyRowMapper(ShelfInfo::class.java)
    }
}
