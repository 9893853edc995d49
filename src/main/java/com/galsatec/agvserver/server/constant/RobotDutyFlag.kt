/*
 * Duty levels, each with visible, orderable and spacing flags.
 */
package com.galsatec.agvserver.server.constant

enum class RobotDutyFlag(
    val code: Int,
    val visible: Boolean,
    val orderable: Boolean,
    val spacing: Boolean,
) {
    /**
     * IGNORED is the only level with every flag false, and UTILIZED is the only one that is
     * orderable.
     */
    IGNORED(code = 0, visible = false, orderable = false, spacing = false),
    RESPECTED(code = 1, visible = true, orderable = false, spacing = true),
    UTILIZED(code = 2, visible = true, orderable = true, spacing = true),
    NOTICED(code = 3, visible = true, orderable = false, spacing = true),
}
