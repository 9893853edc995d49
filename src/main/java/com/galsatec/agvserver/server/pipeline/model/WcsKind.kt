/*
 * Names the two WCS kinds; keyPart lowercases the name, so TAKING gives "taking".
 */
package com.galsatec.agvserver.server.pipeline.model

enum class WcsKind {
    TAKING,
    PUTTING;

    fun keyPart(): String = name.lowercase()
}
