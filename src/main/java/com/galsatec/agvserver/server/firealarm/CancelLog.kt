/*
 * Records a robot id, defaulting to 0, with a timestamp taken from Helpers.nanos() when
 * constructed.
 */
package com.galsatec.agvserver.server.firealarm

import com.galsatec.common.Helpers

data class CancelLog(val robotid: Long = 0, val timenanos: Long = Helpers.nanos())
