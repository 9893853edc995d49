/*
 * Mutable pair of nullable strings; toString prints both, including nulls.
 */
package com.galsatec.agvserver.server.rcs.service.statestring

class StringPair {
    var key: String? = null
    var value: String? = null

    override fun toString(): String {
        return "StringPair(key=$key, value=$value)"
    }
}
