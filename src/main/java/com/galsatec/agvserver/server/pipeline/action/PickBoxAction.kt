/*
 * Moves a chosen box from an in-vehicle layer back to the empty lift slot by sending a PickBoxCmd
 * to the robot. execute runs a chain of guards: the lift is empty, the script parameter is
 * present, the script yields an IOSwapBox, the box is puttable, the box is in the stack above
 * index 0, and the rate limit allows it. Each failed guard except the rate limit logs a WARNING
 * and returns without sending anything.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamShape
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object PickBoxAction : IAction {
    private const val CODE_BOX = "box"

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    override fun name(): String {
        return "从车内层取回抱叉位"
    }

    override fun code(): String {
        return "pick-box"
    }

    override fun parameters(): List<ParamSpec> = listOf(
        ParamSpec(
            code = CODE_BOX,
            name = "放货目标料箱",
            shapes = setOf(ParamShape.SCRIPT),
        )
    )

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // 有空层、车内层有料箱、且未在抱叉位时，取回到抱叉位
        val putTargetLift = Common.getLiftBoxCode(robot)
        // Continues only when the lift code is non-null and blank; null or any non-blank code ends
        // the call.
        if (putTargetLift == null || !putTargetLift.isBlank()) { // 抱叉位不为空，丢弃当前入参
            logExecute(robot, "WARNING return lift not empty code=$putTargetLift")
            return
        }

        val script =
            parameters.firstOrNull { it.code == CODE_BOX }?.script ?: run {// 缺少参数，丢弃当前入参
                logExecute(robot, "WARNING return missing param $CODE_BOX")
                return
            }
        val putTarget =
            ParamScriptEvaluator.eval(robot, script) as? IOSwapBox ?: run {// 脚本返回错误类型，丢弃当前入参
                logExecute(robot, "WARNING return param $CODE_BOX not IOSwapBox script=```$script```")
                return
            }
        // Matched by itemid, not boxcode, against the puttable list.
        val putTargetInStock = Common.getPuttableBoxList(robot).map { p -> p.itemid }.any { p -> p == putTarget.itemid }
        if (!putTargetInStock) { // 目标料箱未在车内，丢弃当前入参
            logExecute(
                robot,
                "WARNING return box not puttable itemid=${putTarget.itemid} box=${putTarget.boxid()}"
            )
            return
        }

        val stackList = Common.getStackList(robot)
        // Case-insensitive match, e.g. stack [A1, b2, C3] and boxcode B2 give layer 1.
        val putTargetLayer = stackList.indexOfFirst { it.equals(putTarget.boxcode, ignoreCase = true) }
        // Index -1 (absent) and index 0 both stop here, so only layers from 1 up are picked.
        if (putTargetLayer <= 0) { // 目标不在车内料箱中，丢弃当前入参
            logExecute(
                robot,
                "WARNING return layer not found box=${putTarget.boxid()} stack=$stackList"
            )
            return
        }

        // Uses the stack's own spelling, b2 in the example above, rather than the box's boxcode.
        val putOrigin = stackList[putTargetLayer]

        // Checked only after every other guard passes; a refusal returns without logging.
        if (!ActionRateLimitService.tryAcquire(this::class.java, robot.robotId)) {
            return
        }

        val pickBoxCmd = PickBoxCmd(putOrigin, 0, putTargetLayer, robot.inccmdno())
        logExecute(robot, "cmd=$pickBoxCmd")
        robot.toSendRcsCmd(pickBoxCmd)
    }
    private fun logExecute(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "execute", msg)
    }
}
