/*
 * Orders PointModel values by x, largest first: for x values 3 and 7, compare is positive, so 7
 * sorts first.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.model.PointModel

import kotlin.comparisons.compareValues

class PointXDescendingComparator4  : Comparator<PointModel> {
    //sort descending
    override fun compare(a: PointModel, b: PointModel): Int = compareValues(b.x, a.x)
}
