/*
 * Bundles a batch picking task with its map location and shelf; unset fields hold each type's
 * EMPTY value, not null.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.domain.MapLocation
import com.galsatec.agvserver.server.domain.MapShelf
import com.galsatec.agvserver.server.domain.TaskBatchPicking

data class PickingInfo(
    var picking : TaskBatchPicking = TaskBatchPicking.EMPTY,
    var location : MapLocation = MapLocation.EMPTY,
    var shelf : MapShelf = MapShelf.EMPTY
)
