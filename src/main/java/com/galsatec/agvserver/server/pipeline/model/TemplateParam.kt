/*
 * Describes one template parameter; by default it is optional, typed "string" and valued null.
 */
package com.galsatec.agvserver.server.pipeline.model

data class TemplateParam(
    var code: String = "",
    var name: String = "",
    var type: String = "string",
    var required: Boolean = false,
    var value: Any? = null
)
