/*
 * Holds a cell's pick time and picker ID and its ship time and shipper ID, together with its cell
 * and scene IDs.
 */
package com.galsatec.agvserver.server.celliostate

import java.time.LocalDateTime

class CellIOStateEntity {
    /**地垛ID*/
    var cellid: Long = 0
    /**场景ID*/
    var sceneid: Long = 0
    /**取货时间*/
    var picktime: LocalDateTime? = null
    /**取货人ID*/
    var pickerid: Long = 0
    /**放货时间*/
    var shiptime: LocalDateTime? = null
    /**放货人ID*/
    var shipperid: Long = 0
}
