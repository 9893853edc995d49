/*
 * Mutable data pair that links a key string to an alias string.
 */
package com.galsatec.agvserver.server.staticrules.rule74

data class RelocateKeyAlias(
    var key: String = "",
    var alias: String = "",
)
