/*
 * Gives a script access to a logger, which may be null.
 */
package com.galsatec.agvserver.server.staticrules.rule57

interface IScriptContextV1 {
    fun logger(): IScriptLoggerV1?
}
