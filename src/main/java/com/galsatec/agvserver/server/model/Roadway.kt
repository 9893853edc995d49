/*
 * Describes a straight roadway segment, either vertical at x spanning y0..y1 (xflag) or horizontal
 * at y spanning x0..x1 (yflag), and tests whether points or paths lie on it. A path counts when
 * either endpoint hits, and the label is built once at construction.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.common.strings.DoubleExtension
import kotlin.math.abs

data class Roadway(
    val xflag: Boolean = false,
    val x: Double = 0.0,
    val y0: Double = 0.0,
    val y1: Double = 0.0,
    val yflag: Boolean = false,
    val y: Double = 0.0,
    val x0: Double = 0.0,
    val x1: Double = 0.0,
    val miss: Double = 0.6
) {
    /**
     * xflag takes precedence when both flags are set; with neither set the name is null and every
     * hit returns false.
     */
    val _name: String? = if(xflag) xname() else if(yflag) yname() else null

    // A point hits when it lies within the roadway's span and no farther than miss from its axis
    fun hit(px:Double,py:Double): Boolean {
        when {
            xflag-> {
                // Span bounds are inclusive; e.g. x=2, y0=0, y1=10, miss 0.6: (2.5,5) hits,
                // (2.7,5) misses, (2,11) misses.
                if(!(py <= this.y1 && this.y0 <= py)) return false
                return abs(this.x - px) <= miss
            }

            yflag-> {
                if(!(px <= this.x1 && this.x0 <= px)) return false
                return abs(this.y - py) <= miss
            }

            else-> return false
        }
    }

    fun hit(point: PointModel):Boolean {
        return hit(point.x,point.y)
    }

    fun hit(path: PathModel):Boolean {
        return hit(path.src) || hit(path.dst)
    }

    fun xname(): String {
        return "x=" + DoubleExtension.format(x, 3) + ",y=" + DoubleExtension.format(y0, 3) + ".." + DoubleExtension.format(y1, 3)
    }
    fun yname(): String{
        return "y=" + DoubleExtension.format(y, 3) + ",x=" + DoubleExtension.format(x0, 3) + ".." + DoubleExtension.format(x1, 3)
    }

    fun name() = _name
}
