/*
 * Mutable allocation outcome: a success flag, an optional message and a location code.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

data class AllocResult(
    var success: Boolean = false,
    var message: String? = null,
    var locationCode: String? = null
)
