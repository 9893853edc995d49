/*
 * Holds a predefined action name with its parameter list, both mutable.
 */
package com.galsatec.agvserver.server.pipeline.model

data class ActionModel(
    var predefined: String = "",
    var params: List<ParamModel> = emptyList()
)
