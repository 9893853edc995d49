/*
 * Lets callers invoke a named method with map arguments and get an optional map back.
 */
package com.galsatec.agvserver.server.scripting

interface IScriptable {
    fun call(method: String, args: Map<*, *>): Map<*, *>?;
}
