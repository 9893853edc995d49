/*
 * Records one pipeline run of a template version for a task; it starts as RUNNING unless another
 * state is given.
 */
package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.common.Helpers

/**
 * state, error, idleTicks and updatedAt are var and change in place; createdAt and updatedAt both
 * default to Helpers.now() at construction.
 */
data class PipelineInstance(
    val templateCode: String,
    val templateVersion: Int,
    val taskId: Long,
    var state: PipelineState = PipelineState.RUNNING,
    val params: Map<String, Any?> = emptyMap(),
    val config: Map<String, Any?> = emptyMap(),
    var error: String? = null,
    var idleTicks: Long = 0,
    val createdAt: Long = Helpers.now(),
    var updatedAt: Long = Helpers.now(),
)
