/*
 * Describes one parameter by code and name; by default it is required and accepts both value and
 * script shapes.
 */
package com.galsatec.agvserver.server.pipeline.model

data class ParamSpec(
    val code: String,
    val name: String,
    val required: Boolean = true,
    val shapes: Set<ParamShape> = setOf(ParamShape.VALUE, ParamShape.SCRIPT)
)
