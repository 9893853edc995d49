/*
 * Intercepts lift-revolve and chassis-rotate commands before they are sent, so that a robot never
 * turns while its lift is too low. The robot must be inside the area of the first
 * Rule102LiftBeforeRotate rule for its scene. onBeforeRobotCommand receives each
 * BeforeRobotCommandEvent once afterRunThen_100_toHookEvents has registered it, and passes these
 * commands to one of two handlers. The low threshold is rule.height minus rule.miss. A lift
 * command below that threshold has its height raised in place. A chassis rotation while the lift
 * is below the threshold is cancelled, and a lift command is queued instead. Both handlers cancel
 * when the robot state is stale or the other actuator is busy.
 */
package com.galsatec.agvserver.server.lift_before_rotate

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeRobotCommandEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.staticrules.rules.Rule102LiftBeforeRotate
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension.format
import java.util.concurrent.atomic.AtomicBoolean

object Rule102LiftBeforeRotateService: Runnable {
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * Flips from false to true once; compareAndSet makes a second or concurrent run return before
     * raising anything.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * 保证工作线程只会执行一次
     */
    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

    fun log(method: String, robotId:Long, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    /**
     * start the Hooks
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeRobotCommandEvent::class, this::onBeforeRobotCommand)
    }

    fun onBeforeRobotCommand(e: BeforeRobotCommandEvent){
        /*
        使用rule102阻止举升低位置旋转
         */
        val cmd = e.cmd
        // Any other command type passes through untouched, without cancellation or logging.
        if(cmd !is LiftRevolveCmd && cmd !is ChasRotateCmd) {
            return
        }


        val robot = e.robot
        // Only the first rule listed for this scene is consulted; with no rule, or with the robot
        // outside its area, the command proceeds unchanged.
        val scene = robot.scenemodel()

        // 不在规则覆盖范围内,直接返回
        val rule=  Rule102LiftBeforeRotate.cachedlist.bysceneid(scene.sceneid).firstOrNull()?:
        return
        if(!rule.area.covers(robot.posx(), robot.posy())) {
            return
        }

        if(cmd is LiftRevolveCmd) {
            onBeforeLiftRevolve(e, rule, cmd)
            return
        }

        if(cmd is ChasRotateCmd) {
            onBeforeChasRotate(e, rule, cmd)
            return
        }
    }

    fun onBeforeLiftRevolve(e: BeforeRobotCommandEvent, rule: Rule102LiftBeforeRotate, cmd: LiftRevolveCmd){
        onBeforeLiftRevolveLog(e, "cmd=${cmd} rule.height=${rule.height.format(2)}")
        // 举升高度低于规则高度时,替换为规则高度
        val robot = e.robot
        val state = robot.robotstate()
        // Stale state cancels the command, because the chassis-idle check below reads that state.
        if(!robot.isStateUpToDate()){
            e.cancelled = true
            e.reason =  "rule102 state not updated"
            onBeforeLiftRevolveLog(e, e.reason)
            return
        }
        if(!state.chasidle()){
            e.cancelled = true
            e.reason = "rule102 chas not idle"
            onBeforeLiftRevolveLog(e, e.reason)
            return
        }

        //rule.miss= rule.height - height, 那么height=rule.height-rule.miss
        if(cmd.liftHigh < rule.height-rule.miss){
            // The command is modified, not cancelled. Example: height 0.50, miss 0.02 gives
            // threshold 0.48; a liftHigh of 0.30 becomes 0.50, while 0.48 or more is left as is.
            val oldLiftHeight = cmd.liftHigh
            cmd.liftHigh=rule.height
            onBeforeLiftRevolveLog(e, "rule102 replace lift=${oldLiftHeight} to ${rule.height.format(2)}")
            return
        }else{
            onBeforeLiftRevolveLog(e, "cmd.LiftHigh=${cmd.liftHigh.format(2)}")
            return
        }
    }

    fun onBeforeChasRotate(e: BeforeRobotCommandEvent, rule: Rule102LiftBeforeRotate, cmd: ChasRotateCmd){
        onBeforeChasRotateLog(e, "cmd=${cmd} rule.height=${rule.height.format(2)}")
        // 先確保狀態OK
        val robot = e.robot
        val state = robot.robotstate()
        if(!robot.isStateUpToDate()){
            e.cancelled = true
            e.reason = "rule102 state not updated"
            onBeforeChasRotateLog(e, e.reason)
            return
        }
        // A rotation is only considered while the lift is idle, so the lift position read below is
        // settled.
        if(!state.liftidle()){
            e.cancelled = true
            e.reason = "rule102 lift not idle"
            onBeforeChasRotateLog(e, e.reason)
            return
        }

        //举升处于底盘范围的最高点
        val curLiftHeight = robot.robotstate().liftPos
        // Only a position strictly above the threshold lets the rotation through. With height 0.50
        // and miss 0.02, a lift at exactly 0.48 still counts as low.
        if (curLiftHeight > rule.height-rule.miss) {
            onBeforeChasRotateLog(e, "return lift=${curLiftHeight.format(2)}")
            return
        }

        //举升处于低点，那么不能允许后面执行的旋转
        e.cancelled = true
        e.reason = "rule102 lift=${state.liftPos.format(2)} < ${rule.height.format(2)}"

        //补发举升指令
        val LiftHighPos = rule.height
        // The replacement lift command keeps the current board orientation clamped to -90..90. The
        // cancelled rotation is not resent here.
        robot.toSendRcsCmd(LiftRevolveCmd(LiftHighPos, state.boardOrientation.coerceIn(-90.0,90.0), 0))

        onBeforeChasRotateLog(e, e.reason)
    }


    /**
     * Both log helpers tag entries with the handler name and robot id, so the two paths can be
     * told apart.
     */
    private fun onBeforeLiftRevolveLog(e:BeforeRobotCommandEvent, msg:Any?){
        log("onBeforeLiftRevolve", e.robot.robotId, msg)
    }
    private fun onBeforeChasRotateLog(e:BeforeRobotCommandEvent, msg:Any?){
        log("onBeforeChasRotate", e.robot.robotId, msg)
    }
}
