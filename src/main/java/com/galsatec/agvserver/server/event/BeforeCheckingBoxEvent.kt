/*
 * Holds an item number and src, dst and box strings, all mutable with defaults, so it needs no
 * arguments.
 */
package com.galsatec.agvserver.server.event

data class BeforeCheckingBoxEvent(
    var itemno: Int = 0,
    var src: String = "",
    var dst: String = "",
    var box: String = ""
)
