/*
 * Enum of task priority levels keyed by integer code, with a lookup that falls back to invalid.
 */
package com.galsatec.agvserver.server.constant

//任务优先级
enum class TaskPriorityCode(val code:Int) {
    maxhigh(0),
    highest(1),
    higher(2),
    normal(3),
    lower(4),
    lowest(5),
    maxlow(9),
    invalid(-1);

    companion object {
        /**
         * 通过优先级代码查找优先级枚举
         */
        fun of(code: Int) : TaskPriorityCode
        {
            // Any code not listed, such as 6, gives invalid, and so does -1 itself.
            return values().firstOrNull { it.code == code }?: invalid
        }
    }
}
