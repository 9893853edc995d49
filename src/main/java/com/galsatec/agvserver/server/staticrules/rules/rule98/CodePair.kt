/*
 * Holds a box code and erpCode next to the raw code.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

data class CodePair(
    val boxCode: String,
    val erpCode: String,
    val rawCode: String,
)
