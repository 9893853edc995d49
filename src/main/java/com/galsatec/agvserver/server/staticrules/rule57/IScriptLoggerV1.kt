/*
 * Logger that a script writes to; it accepts any message, including null.
 */
package com.galsatec.agvserver.server.staticrules.rule57

interface IScriptLoggerV1 {
    fun log(msg: Any?)
}
