/*
 * Holds one robot's request to act on a zone, timestamped by Helpers.nanos() at construction
 * unless a time is given.
 */
package com.galsatec.agvserver.server.controlled_zone

import com.galsatec.common.Helpers

data class ZoneRequestLog(val robotId:Long, val zoneId:String, val action: ZoneAction = ZoneAction.unknown, val timenanos:Long = Helpers.nanos())
