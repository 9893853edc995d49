/*
 * Contract for pipeline actions: a display name, a code, the parameter specs, and execution
 * against a robot with configured values.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

interface IAction {
  fun name(): String
  fun code(): String
  fun parameters(): List<ParamSpec>
  fun execute(robot: SmartAgv2403, parameters: List<ParamModel>)
}
