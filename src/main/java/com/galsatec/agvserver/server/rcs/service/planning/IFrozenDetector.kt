/*
 * Single check for whether a watched state has stopped changing.
 */
package com.galsatec.agvserver.server.rcs.service.planning

interface IFrozenDetector {
    fun frozen(): Boolean
}
