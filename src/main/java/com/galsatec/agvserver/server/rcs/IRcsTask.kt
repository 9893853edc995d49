/*
 * Lets a task be started for a robot ID and cancelled.
 */
package com.galsatec.agvserver.server.rcs

interface IRcsTask {
  fun start(robotId: Long)
  fun cancel()
}
