/*
 * Holds one cell's identifiers, position, height and flags as mutable fields, and copy builds a
 * separate instance by pushing every field through set.
 */
package com.galsatec.agvserver.server.domain

class CellInfo {

    var cellid: Long = 0
    var locationid: Long = 0
    var cellno: Int = 0
    var height: Double = 0.0
    var sceneid: Long = 0
    var posx: Double = 0.0
    var posy: Double = 0.0
    var pointid: Long = 0
    var direction: Int = 0
    var ioserverid: Long = 0

    var cellname: String? = null
    var aliasname: String? = null
    /**
     * New cells start with downflag true, virtualflag false and depth 1 rather than zero values,
     * and copy and set carry these over like any other field.
     */
    var downflag: Boolean = true
    var virtualflag: Boolean = false
    var depth: Int = 1

    fun copy(): CellInfo {
        val info = CellInfo()
        info.set(this)
        return info
    }

    /**
     * Overwrites all fifteen fields with the source's values; a field added to the class must be
     * added here too, or copy will leave it at its default.
     */
    fun set(src: CellInfo) {
        cellid = src.cellid
        locationid = src.locationid
        cellno = src.cellno
        height = src.height
        sceneid = src.sceneid
        posx = src.posx
        posy = src.posy
        pointid = src.pointid
        direction = src.direction
        ioserverid = src.ioserverid
        cellname = src.cellname
        aliasname = src.aliasname
        downflag = src.downflag
        virtualflag = src.virtualflag
        depth = src.depth
    }

    override fun toString(): String {
        return "CellInfo(cellid=$cellid, locationid=$locationid, cellno=$cellno, height=$height, sceneid=$sceneid, posx=$posx, posy=$posy, pointid=$pointid, direction=$direction, ioserverid=$ioserverid, cellname=$cellname, aliasname=$aliasname, downflag=$downflag, virtualflag=$virtualflag, depth=$depth)"
    }


}
