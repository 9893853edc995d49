package com.galsatec.agvserver.server.staticrules.rules

/**
 * 一个key与URL的配对。
 */
data class KeyURLPair(
    var key: String,
    var url: String
)
