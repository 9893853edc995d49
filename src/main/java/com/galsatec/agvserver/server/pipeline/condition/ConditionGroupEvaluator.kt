/*
 * Evaluates trees of ConditionNode for one robot. eval needs every top-level node to hold.
 * evalWith handles the All, Any and Not structure by recursion and passes any other node to a leaf
 * callback. The default callback from evalNode looks up Predefined nodes in ConditionRegistry and
 * sends Script nodes to ScriptConditionEvaluator. Only scripts receive extraVars, and an
 * unrecognised leaf kind counts as false.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.model.ConditionNode
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object ConditionGroupEvaluator {

    private fun log(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, "ConditionGroupEvaluator", method, msg)
    }

    fun eval(
        robot: SmartAgv2403,
        conditions: List<ConditionNode>,
        extraVars: Map<String, Any?> = emptyMap()
    ): Boolean {
        // An empty list yields true, because all() holds vacuously, so a pipeline step with no
        // conditions always passes.
        return conditions.all { evalNode(robot, it, extraVars) }
    }

    fun evalNode(
        robot: SmartAgv2403,
        node: ConditionNode,
        extraVars: Map<String, Any?> = emptyMap()
    ): Boolean {
        return evalWith(node) { leaf ->
            evalLeaf(robot, leaf, extraVars)
        }
    }

    /**
     * Evaluate a ConditionNode tree with a custom leaf evaluator.
     * Structural nodes ([ConditionNode.All]/[ConditionNode.Any]/[ConditionNode.Not]) are
     * relayed to this function so the same recursion logic is used.
     */
    fun evalWith(node: ConditionNode, leaf: (ConditionNode) -> Boolean): Boolean {
        // Both all() and any() short-circuit, so later leaves may never run. An empty All is true
        // and an empty Any is false.
        return when (node) {
            is ConditionNode.All -> node.items.all { evalWith(it, leaf) }
            is ConditionNode.Any -> node.items.any { evalWith(it, leaf) }
            is ConditionNode.Not -> !evalWith(node.item, leaf)
            else -> leaf(node)
        }
    }

    private fun evalLeaf(
        robot: SmartAgv2403,
        node: ConditionNode,
        extraVars: Map<String, Any?>
    ): Boolean {
        return when (node) {
            is ConditionNode.Predefined -> {
                // An unknown code logs a warning and yields false rather than throwing, so a
                // mistyped code quietly fails, or passes when wrapped in Not.
                val cond = ConditionRegistry.find(node.code) ?: run {
                    log(robot.robotId, "eval", "WARNING unknown predefined condition=${node.code}")
                    return false
                }
                cond.eval(robot)
            }
            is ConditionNode.Script -> {
                ScriptConditionEvaluator.eval(robot, node.script, extraVars)
            }
            else -> false
        }
    }
}
