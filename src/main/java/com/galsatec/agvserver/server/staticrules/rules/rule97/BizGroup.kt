/*
 * Holds a keyed list of integer biz codes with a relative weight that defaults to 1.0.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule97

data class BizGroup(
    val key: String,
    val bizlist: List<Int>,
    val weight: Double = 1.0,
)
