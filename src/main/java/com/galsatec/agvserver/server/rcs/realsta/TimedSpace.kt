/*
 * Pairs a shape with a time and tests two lists of them for a collision after shifting each list
 * by its own time offset. Two spaces collide only when their hundredmillis times differ by at most
 * 0.3 and their shapes intersect.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.common.strings.DoubleExtension.format

open class TimedSpace(val time: Double=0.0, val shape: IShape=IShape.empty) {

    companion object{
        private val Empty=TimedSpace(0.0, IShape.empty)
        fun getEmpty():TimedSpace{
            return Empty
        }

        /**
         * Returns the first colliding pair in list order, or null if none is found. The agent ids
         * are left at 0, and the timestep is the first space's time plus its offset.
         */
        fun intersects(timeoffset1:Double, list1:List<TimedSpace>, timeoffset2:Double, list2:List<TimedSpace>): TimedSpaceCollision? {
            for (item1 in list1) {
                for (item2 in list2) {
                    if (intersects(timeoffset1, item1, timeoffset2, item2)) {
                        return TimedSpaceCollision(0,0,item1,item2,item1.time+timeoffset1)
                    }
                }
            }
            return null
        }

        fun intersects(t1:Double, s1:TimedSpace, t2:Double, s2:TimedSpace): Boolean {
            val timestep1 = RealSTAstarV1.hundredmillis(s1.time+t1)
            val timestep2 = RealSTAstarV1.hundredmillis(s2.time+t2)
            if(kotlin.math.abs(timestep1 - timestep2)>0.3){
                return false
            }
            return s1.shape.intersects(s2.shape)
        }
    }

    /**
     * Computed once from time at construction, and timelist returns it as a one-element range.
     */
    val millis = RealSTAstarV1.hundredmillis(time)

    fun timelist(): IntRange {
        return IntRange(millis, millis)
    }

    override fun toString(): String {
        return "TimedSpace(time=${time.format(1)}, space=$shape)"
    }

}
