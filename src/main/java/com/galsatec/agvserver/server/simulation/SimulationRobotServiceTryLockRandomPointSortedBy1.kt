/*
 * Orders Tuple2 entries ascending by their Float v1, ignoring the coordinate pair in v2;
 * compareValues ranks null first.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.common.objects.Tuple2
import java.util.Comparator
import kotlin.comparisons.compareValues

class SimulationRobotServiceTryLockRandomPointSortedBy1<T>: Comparator<Any>{
	override fun compare(a: Any, b: Any): Int = compareValues((a as Tuple2<Float, Pair<Double, Double>>).v1, (b as Tuple2<Float, Pair<Double, Double>>).v1)
}
