/*
 * Blocks robot motions that conflict with the lift, using three event hooks that run installs
 * once. Before a chassis move or rotation, the robot's lift state flag is compared with the
 * busyflags of each enabled Rule54NoTurningWhenLiftBusy rule for its scene, and a missing flag
 * cancels the motion outright. Before a lift action, the reverse check applies: a rotating or
 * forward/backward-moving chassis cancels the lift if an enabled rule disallows that motion. The
 * first cancelling rule ends the scan, and each cancellation is logged under the robot's id with
 * the handler's name.
 */
package com.galsatec.agvserver.server.staticrules.rule54

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeLiftRevolveEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.staticrules.rules.Rule54NoTurningWhenLiftBusy
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object Rule54NoTurningWhenLiftBusyHelper:Runnable {
    private fun info(robotid: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            this.javaClass.simpleName,
            method,
            msg
        )
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    private val runflag = AtomicBoolean(false)

    override fun run() {
        // Guards against registering the three handlers more than once when run is called again.
        if (!runflag.compareAndSet(false, true)) return

        EventBusService.hook(BeforeChasRotateEvent::class, ::onChasRotate)
        EventBusService.hook(BeforeChasMovingEvent::class, ::onChasMoving)
        EventBusService.hook(IOSwapBeforeLiftRevolveEvent::class, ::handleIOSwapBeforeLiftRevolveEvent)
    }

    /**
     * 执行升降动作前的事件处理函数，检查某些状态下是否可以执行升降
     * 1.旋转中
     * 2.移动中
     */
    fun handleIOSwapBeforeLiftRevolveEvent(e: IOSwapBeforeLiftRevolveEvent) {
        val robot = e.robot
        val rotateFlag = robot.isrotating()
        // Moving in either direction counts as moving; rotation is checked first in each rule, so
        // when both hold the log names rotation.
        val movingFlag = robot.isforwardmoving() || robot.isbackwardmoving()
        for (r in Rule54NoTurningWhenLiftBusy.cachedlist.bysceneid(robot.info.sceneId)) {
            if (!r.enabled) continue
            //如果正在旋转，但是不允许在旋转时执行下列动作：
            if (rotateFlag && !r.allow_rotate) {
                e.cancelled = true
                beforeLiftLog(e, "lifting cancelled when rotating")
                return
            }
            //如果正在移动，但是不允许在移动时执行下列动作：
            if (movingFlag && !r.allow_move) {
                e.cancelled = true
                beforeLiftLog(e, "lifting cancelled when moving")
                return
            }
        }
    }

    /**
     * AGV在运动前进行规则检查：
     * 升降忙碌时取消移动
     */
    fun onChasMoving(e: BeforeChasMovingEvent) {
        // Another handler already cancelled the move, so no further check or log is needed.
        if (e.cancelled) return
        val robot = e.robot
        val state = robot.robotstate()
        val liftflag = state.liftStateFlag
        // An unknown lift state is treated as busy: the move is cancelled even when the scene has
        // no rules.
        if (liftflag == null) {
            e.cancelled = true
            onChasMovingLog(e, "return state.lift is null")
            return
        }
        for (r in Rule54NoTurningWhenLiftBusy.cachedlist.bysceneid(robot.info.sceneId)) {
            if (!r.enabled) continue
            //如果升降在运动中，但是不允许在升降时执行下列动作：
            if (!r.allow_move && liftflag in r.busyflags) {
                e.cancelled = true
                onChasMovingLog(e, "moving cancelled")
                return
            }
        }
    }


    /**
     * Mirrors onChasMoving, but gates rotation with allow_rotate instead of allow_move.
     */
    fun onChasRotate(e: BeforeChasRotateEvent) {
        if (e.cancelled) return
        val robot = e.robot
        val state = robot.robotstate()
        val liftflag = state.liftStateFlag
        // A missing lift state cancels the rotation as well, regardless of rules.
        if (liftflag == null) {
            e.cancelled = true
            onChasRotateLog(e, "return state.lift is null")
            return
        }
        for (r in Rule54NoTurningWhenLiftBusy.cachedlist.bysceneid(robot.info.sceneId)) {
            if (!r.enabled) continue
            //如果升降在运动中，但是不允许在升降时执行下列动作：
            if (!r.allow_rotate && liftflag in r.busyflags) {
                e.cancelled = true
                onChasRotateLog(e, "turning cancelled")
                return
            }
        }
    }

    /**
     * Lift-action logs are recorded under the method name beforeLift rather than the handler's
     * full name.
     */
    private fun beforeLiftLog(e: IOSwapBeforeLiftRevolveEvent, msg: Any) {
        info(e.robot.robotId, "beforeLift", msg)
    }

    private fun onChasMovingLog(e: BeforeChasMovingEvent, msg: Any) {
        info(e.robot.robotId,"onChasMoving",msg)
    }

    private fun onChasRotateLog(e: BeforeChasRotateEvent, msg: Any) {
        info(e.robot.robotId,"onChasRotate",msg)
    }
}
