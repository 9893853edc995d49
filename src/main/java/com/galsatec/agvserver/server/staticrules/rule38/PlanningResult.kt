/*
 * Carries one robot's planning outcome for a task's goal point.
 */
package com.galsatec.agvserver.server.staticrules.rule38

data class PlanningResult(
    val robotid:Long,
    val taskid:Long,
    val goalid:Long,
    val success:Boolean,
)
