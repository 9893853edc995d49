/*
 * Orders Tuple2 entries ascending by the weightByAngle of their PathListModel second value,
 * computed against chasAngle.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.common.objects.Tuple2
import kotlin.comparisons.compareValues

internal class WeightByAngleComparator(val chasAngle:Double) : Comparator<Any>{
    override fun compare(a: Any?, b: Any?): Int {

        // Elements of any other type throw ClassCastException.
        return compareValues(
            ((a as Tuple2<*,*>).v2 as PathListModel).weightByAngle(chasAngle),
            ((b as Tuple2<*,*>).v2 as PathListModel).weightByAngle(chasAngle))
    }

}
