/*
 * Decides on each keep-open tick whether a gate stays open for one robot. It returns false if the
 * robot is gone, in another scene, offline or disposed. It returns true if the robot is near the
 * gate, locked against it, or still routed through it.
 */
package com.galsatec.agvserver.server.autogate

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService

data class KeepOpenValidatorImpl(
        val robotid:Long,
        val sceneid:Long,
        val gateno:Int
): IKeepOpenValidator
{
    override fun robotid(): Long
    {
        return robotid
    }

    override fun gateno(): Int
    {
        return gateno
    }

    override fun validate(gate:AutogateEntity): Boolean
    {
        val robot= RobotLsmService.get(robotid)?:return false

        if(robot.info.sceneId!=sceneid) return false
        if(robot.isOffline()||robot.isDisposed()) return false

        val x=robot.posx()
        val y=robot.posy()

        // With chasLength 1.2, the robot counts as at the gate within 0.6.
        val MIN_DISTANCE=robot.info.chasLength/2

        if(PointHelper.getPoint2PointDistance(x,y, gate.posx,gate.posy)<=MIN_DISTANCE)
        {
            //"reached" gate
            return true
        }

        if(robot.collisionlocking(gate.posx,gate.posy)) return true

        //still open while the planned path passes this gate
        val pl= AutogateService.getPlannedPoints(robot)
        // hit returns the first matching gate in the scene, so an earlier listed gate on the path
        // makes this false.
        val qrycase= AutogateService.hit(robot.info.sceneId,pl)?:return false
        if(qrycase.gateno!=gate.gateno) return false
        else return true
    }
}
