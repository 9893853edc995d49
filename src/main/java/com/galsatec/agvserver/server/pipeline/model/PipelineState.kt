/*
 * Lifecycle states a pipeline instance can be in.
 */
package com.galsatec.agvserver.server.pipeline.model

enum class PipelineState {
    IDLE,
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED
}
