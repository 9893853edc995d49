/*
 * Immutable movement task: target x, y, speed and its IRcsCmd.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.rcs.IRcsCmd

data class MoveTask (
	val taskNo  : Long,
	val x       : Double,
	val y       : Double,
	val speed   : Double,
	val cmd     : IRcsCmd
)
