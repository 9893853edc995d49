/*
 * One pipeline step, pairing a list of condition nodes with an action model.
 */
package com.galsatec.agvserver.server.pipeline.model

/**
 * Every field is a var with a default, so a step can be created empty and filled in afterwards;
 * order may stay null.
 */
data class PipelineStep(
    var id: String = "",
    var name: String = "",
    var order: Int? = null,
    var conditions: List<ConditionNode> = emptyList(),
    var action: ActionModel = ActionModel()
)
