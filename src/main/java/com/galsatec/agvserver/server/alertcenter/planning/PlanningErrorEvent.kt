/*
 * Event that opens or closes one planning error alert for a robot; the task id defaults to 0.
 */
package com.galsatec.agvserver.server.alertcenter.planning

data class PlanningErrorEvent(val robotid: Long,
                              val closeflag: Boolean,
                              val err : ErrorEntryState,
                              val taskid: Long = 0
)
