/*
 * Checks a PipelineTemplate and returns every problem it finds as readable messages, instead of
 * stopping at the first one. The public entry checks the template fields first, then each step.
 * Condition trees, nested params and action schemas go to private recursive helpers, and all of
 * them append to one shared mutable list. Messages come out in the order of that walk, and
 * duplicate codes within a group are listed in sorted order. Config problems from ConfigTree come
 * last, and an empty result means nothing was reported.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.pipeline.action.ActionRegistry
import com.galsatec.agvserver.server.pipeline.condition.ConditionRegistry
import com.galsatec.agvserver.server.pipeline.config.ConfigTree
import com.galsatec.agvserver.server.pipeline.model.ConditionNode
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.PipelineStep
import com.galsatec.agvserver.server.pipeline.model.PipelineTemplate

object PipelineTemplateValidator {
    fun validate(template: PipelineTemplate): List<String> {
        val problems = mutableListOf<String>()
        if (template.templateCode.isBlank()) problems += "template code is blank"
        if (template.steps.isEmpty()) problems += "template has no steps"
        // A null taskModel is accepted; only a non-null value that differs from the pipeline code
        // is reported.
        template.taskModel?.let { taskModel ->
            if (taskModel != TaskModelCode.pipeline.code) {
                problems += "template taskModel=$taskModel does not match pipeline"
            }
        }
        template.params.forEach { param ->
            if (param.code.isBlank()) {
                problems += "template param code is blank name=${param.name}"
            }
        }
        // Blank codes are dropped before counting, so they are reported only by the check above
        // and not again as duplicates. For example, codes a, b, a, "" yield just "duplicated
        // template param code=a".
        template.params.map { it.code }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
            .forEach { problems += "duplicated template param code=$it" }
        template.steps.map { it.id }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
            .forEach { problems += "duplicated step id=$it" }

        // Steps with a blank id are still checked fully, so their later messages contain an empty
        // id such as "step  has empty conditions".
        template.steps.forEach { step ->
            if (step.id.isBlank()) problems += "step id is blank name=${step.name}"
            if (step.conditions.isEmpty()) {
                problems += "step ${step.id} has empty conditions"
            }
            step.conditions.forEachIndexed { index, condition ->
                validateCondition(condition, "step ${step.id}.conditions[$index]", problems)
            }
            if (step.action.predefined.isBlank()) {
                problems += "step ${step.id} action.predefined is blank"
            } else {
                val action = ActionRegistry.find(step.action.predefined)
                if (action == null) {
                    problems += "step ${step.id} unknown action=${step.action.predefined} " +
                        "(registered=${ActionRegistry.codes().joinToString(",")})"
                }
                // An unknown action gives null here, and so does an action whose parameters()
                // returns null. In both cases the schema check is skipped and only the structural
                // checks below apply.
                validateActionParams(step, action?.parameters(), problems)
            }
            // These structural checks run even when action.predefined is blank or the action is
            // unknown.
            validateParams(step.action.params, "step ${step.id}.action.params", problems)
        }

        problems += ConfigTree.validate(template.config)
        return problems
    }

    /**
     * Recurses through All, Any and Not, extending the path (for example "step
     * s1.conditions[0].all[1].not") so each leaf message points at its node. Empty All or Any
     * lists produce no message.
     */
    private fun validateCondition(condition: ConditionNode, path: String, problems: MutableList<String>) {
        when (condition) {
            is ConditionNode.All -> condition.items.forEachIndexed { index, item ->
                validateCondition(item, "$path.all[$index]", problems)
            }
            is ConditionNode.Any -> condition.items.forEachIndexed { index, item ->
                validateCondition(item, "$path.any[$index]", problems)
            }
            is ConditionNode.Not -> validateCondition(condition.item, "$path.not", problems)
            is ConditionNode.Predefined -> when {
                // A blank code is reported without a registry lookup, so it is never also reported
                // as unknown.
                condition.code.isBlank() -> problems += "$path predefined is blank"
                ConditionRegistry.find(condition.code) == null ->
                    problems += "$path unknown predefined condition=${condition.code}"
            }
            is ConditionNode.Script -> if (condition.script.isBlank()) problems += "$path script is blank"
        }
    }

    private fun validateParams(params: List<ParamModel>, path: String, problems: MutableList<String>) {
        params.forEachIndexed { index, param ->
            val paramPath = "$path[$index]"
            if (param.code.isBlank()) {
                problems += "$paramPath code is blank name=${param.name}"
            }
            // A param needs a non-null value, a non-blank script or at least one field. Script
            // together with fields is rejected, but a value next to either one is not checked.
            if (param.value == null && param.script.isNullOrBlank() && param.fields.isEmpty()) {
                problems += "$paramPath has no value/script/fields code=${param.code}"
            }
            if (!param.script.isNullOrBlank() && param.fields.isNotEmpty()) {
                problems += "$paramPath declares both script and fields code=${param.code}"
            }
            // The same rules apply at each nesting level, and duplicates are counted only among
            // siblings, under paths like "step s1.action.params[0].fields".
            validateParams(param.fields, "$paramPath.fields", problems)
        }
        params.map { it.code }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
            .forEach { problems += "$path duplicated code=$it" }
    }

    // Cross-check a step's action.params against the action's declared ParamSpec schema. A null schema leaves the
    // params unchecked; otherwise undeclared codes and missing required codes are reported.
    private fun validateActionParams(step: PipelineStep, declared: List<ParamSpec>?, problems: MutableList<String>) {
        if (declared == null) return
        // Sorting before toSet keeps the set in alphabetical order, because Kotlin's toSet
        // preserves iteration order. That order is what the message lists as declared codes.
        val declaredCodes = declared.map { it.code }.sorted().toSet()
        step.action.params.forEach { param ->
            if (param.code.isNotBlank() && param.code !in declaredCodes) {
                problems += "step ${step.id} action=${step.action.predefined} has undeclared param code=${param.code} (declared=${declaredCodes.joinToString(",")})"
            }
        }
        // A required spec counts as present if any param has its code, whatever that param's
        // value, script or fields hold. Blank codes are skipped only by the undeclared check
        // above.
        declared.filter { it.required }
            .filter { spec -> step.action.params.none { it.code == spec.code } }
            .forEach { spec ->
                problems += "step ${step.id} action=${step.action.predefined} missing required param code=${spec.code}"
            }
    }
}
