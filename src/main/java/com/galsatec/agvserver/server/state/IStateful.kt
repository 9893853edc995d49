/*
 * Contract for state objects that expose their storage keys and a JSON form of themselves.
 */
package com.galsatec.agvserver.server.state

interface IStateful {
    fun keys(): List<String>

    fun toJson(): String
}
