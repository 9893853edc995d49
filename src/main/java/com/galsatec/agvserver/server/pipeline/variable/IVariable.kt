/*
 * Contract for a named, coded value that a pipeline evaluates against one robot.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

interface IVariable {
	fun name(): String
	fun code(): String
	fun eval(robot: SmartAgv2403): Any?
}
