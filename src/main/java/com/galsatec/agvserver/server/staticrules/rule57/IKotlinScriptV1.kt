/*
 * Contract for a named script that handles a before-collecting-obstacles event with a given
 * context.
 */
package com.galsatec.agvserver.server.staticrules.rule57

import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent

interface IKotlinScriptV1 {
    fun name(): String?
    fun handle(c: IScriptContextV1, e: BeforeCollectingObstaclesEvent)
}
