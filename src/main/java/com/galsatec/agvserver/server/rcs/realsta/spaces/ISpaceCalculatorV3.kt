/*
 * Defines how a robot's size and location are turned into collision shapes. The shapes are a
 * chassis at a heading, a circle, and lists of shapes for moving between two points, rotating in
 * place and waiting. Each call takes the RobotInfo, so one calculator serves robots of any size.
 * EMPTY is an implementation that returns only empty results.
 */
package com.galsatec.agvserver.server.rcs.realsta.spaces

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

interface ISpaceCalculatorV3 {
    public fun getchas(info: RobotInfo, x:Double, y:Double, dir:Double):IShape

    public fun getcircle(info: RobotInfo, x: Double, y: Double): IShape

    /**
     * The implementation shown looks up srcloc's leaving path whose destination pointId matches
     * dstloc. It uses that path's radar length when it is positive.
     */
    public fun getmovingspaces(info: RobotInfo, srcloc:PointModel, dstloc:PointModel, dir:Double):List<IShape>

    /**
     * 获取原地转向占用空间
     *
     */
    public fun getrotatespaces(info: RobotInfo, point:PointModel):List<IShape>

    public fun getwaitspaces(info: RobotInfo, point:PointModel, dir:Double):List<IShape>

    public val scene:SceneModel

    companion object {
        /**
         * Every method returns IShape.empty, an empty list or SceneModel.empty, and computes
         * nothing.
         */
        public val EMPTY = object : ISpaceCalculatorV3 {
            override fun getchas(info: RobotInfo, x: Double, y: Double, dir:Double): IShape {
                return IShape.empty;
            }

            override fun getcircle(info: RobotInfo, x: Double, y: Double): IShape {
                return IShape.empty
            }

            override fun getmovingspaces(info: RobotInfo, srcloc: PointModel, dstloc: PointModel, curdir:Double): List<IShape> {
                return emptyList()
            }

            override fun getrotatespaces(info: RobotInfo, point: PointModel): List<IShape> {
                return emptyList()
            }

            override fun getwaitspaces(info: RobotInfo, point: PointModel, dir:Double): List<IShape> {
                return emptyList()
            }

            override val scene: SceneModel
                get() = SceneModel.empty;

        }

    }
}
