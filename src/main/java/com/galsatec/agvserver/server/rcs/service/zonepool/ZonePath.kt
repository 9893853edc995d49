/*
 * Data holder pairing a point model with its path list model.
 */
package com.galsatec.agvserver.server.rcs.service.zonepool

import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PointModel

data class ZonePath(
    val point: PointModel,
    val pathlist: PathListModel
)
