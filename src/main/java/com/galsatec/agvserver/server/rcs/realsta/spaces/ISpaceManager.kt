/*
 * Declares space queries like ISpaceCalculatorV3, but no method takes a RobotInfo. The rotate and
 * wait queries name points by id instead of by PointModel. The list results are TimedSpace rather
 * than bare IShape. EMPTY answers every query with IShape.empty, an empty list or
 * SceneModel.empty.
 */
package com.galsatec.agvserver.server.rcs.realsta.spaces

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.TimedSpace

interface ISpaceManager {
    public fun getchas(x:Double, y:Double, dir:Double):IShape

    public fun getcircle(x: Double, y: Double): IShape

    public fun getmovingspaces(srcloc:PointModel, dstloc:PointModel, curdir:Double):List<TimedSpace>

    /**
     * The point is given by a Long id, unlike getmovingspaces, which takes PointModel endpoints.
     */
    public fun getrotatespaces(pointid:Long):List<TimedSpace>

    public fun getwaitspaces(pointid:Long, dir:Double):List<TimedSpace>

    public val scene:SceneModel

    companion object {
        /**
         * Calls made through this object build no shapes and keep no state.
         */
        public val EMPTY = object : ISpaceManager {
            override fun getchas(x: Double, y: Double, dir: Double): IShape {
                return IShape.empty
            }

            override fun getcircle(x: Double, y: Double): IShape {
                return IShape.empty
            }

            override fun getmovingspaces(srcloc: PointModel, dstloc: PointModel, curdir: Double): List<TimedSpace> {
                return emptyList();
            }

            override fun getrotatespaces(pointid: Long): List<TimedSpace> {
                return emptyList();
            }

            override fun getwaitspaces(pointid: Long, dir: Double): List<TimedSpace> {
                return emptyList();
            }

            override val scene: SceneModel
                get() = SceneModel.empty

        }

    }
}
