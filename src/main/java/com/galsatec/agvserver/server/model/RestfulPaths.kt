/*
 * Enum constants, each holding one fixed REST path string beginning with /v1.
 */
package com.galsatec.agvserver.server.model

object RestfulPaths {
    enum class v1(val path:String) {
        app_rest("/v1/app/rest"),
        local_rest("/v1/local/rest"),
        local_rest_agv("/v1/local/rest/agv"),
    }
}
