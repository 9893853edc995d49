/*
 * Carries only the robot id of a reported angle error.
 */
package com.galsatec.agvserver.server.alertcenter.planning

data class AgvAngleErrorEvent(
    val robotid: Long,
)
