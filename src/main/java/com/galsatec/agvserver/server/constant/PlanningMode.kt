/*
 * Planning modes with a code and title; only DEFAULT allows task binding.
 */
package com.galsatec.agvserver.server.constant

enum class PlanningMode(
    val code: Int,
    val title: String,
    val allow_task_binding: Boolean = true
) {
    DEFAULT(0, "默认调度模式"),
    GOAROUND(1, "绕路调度模式", false),
    FIREALARM(2, "火警逃生调度模式", false),
}
