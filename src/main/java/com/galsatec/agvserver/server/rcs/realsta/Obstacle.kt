/*
 * Pairs an agent, a start time and a shape with a predicate over source and destination points.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import kotlin.jvm.Transient

/**
 * 静态/动态障碍物
 */
data class Obstacle(
    val agent:Int,
    val timefrom:Double,
    val shape:IShape,
    val cause: String = "?",
    @Transient val fnpass:(s:PointModel, d:PointModel)->Boolean = NEVER
){
    /**
     * Leaves out fnpass, which holds a lambda.
     */
    override fun toString(): String {
        return "Obstacle(agent=$agent, timefrom=$timefrom, shape=$shape, cause='$cause')"
    }

    /**
     * Omits timefrom and cause, so obstacles with the same agent and shape share a key.
     */
    fun keystring(): String {
        return "a=$agent,s=$shape"
    }

    /**
     * Each preset compares only the destination's x or y with the source's, and NEVER always
     * returns false.
     */
    companion object{
        /** 永远限制通行*/
        val NEVER = {_:PointModel, _:PointModel-> false}
        /** 仅仅上升方向限制通行*/
        val UPONLY = {s:PointModel, d:PointModel-> (d.y > s.y)}
        /** 仅仅下降方向限制通行*/
        val DOWNONLY = {s:PointModel, d:PointModel-> (d.y < s.y)}
        /** 仅仅左转方向限制通行*/
        val LEFTONLY = {s:PointModel, d:PointModel-> (d.x < s.x)}
        /** 仅仅右转方向限制通行*/
        val RIGHTONLY = {s:PointModel, d:PointModel-> (d.x > s.x)}
    }

}
