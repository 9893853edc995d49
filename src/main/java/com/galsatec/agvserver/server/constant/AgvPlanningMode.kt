/*
 * Movement planning modes: DEFAULT, plus an immediate cancellation of movement.
 */
package com.galsatec.agvserver.server.constant

enum class AgvPlanningMode {
    DEFAULT,

    /**
     * 取消移动
    在一些特定的情况下，例如需要立刻驱动localhost上的某个PLC动作，这种情况下来不及等待小车停下来，可以使用localhost的这个指令。
     */
    CancelMoving,
}
