/*
 * Orders IotDashboardService.CellConfig entries in ascending order of their cell field using
 * compareValues.
 */
package com.galsatec.agvserver.server.iot

import java.util.Comparator

import kotlin.comparisons.compareValues

class MapServerToPlcConfigComparator<T> : Comparator<IotDashboardService.CellConfig> {
    override fun compare(a: IotDashboardService.CellConfig, b: IotDashboardService.CellConfig): Int {
        return compareValues(a.cell, b.cell)
    }
}
