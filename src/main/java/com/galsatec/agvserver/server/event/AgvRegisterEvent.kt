/*
 * Mutable holder for a registration's raw string list and key-value map, both null until assigned.
 */
package com.galsatec.agvserver.server.event

class AgvRegisterEvent {

    var registerdata: List<String>? = null

    var datamap: Map<String, String>? = null

    override fun toString(): String {
        return "AgvRegisterEvent(registerdata=$registerdata, datamap=$datamap)"
    }
}
