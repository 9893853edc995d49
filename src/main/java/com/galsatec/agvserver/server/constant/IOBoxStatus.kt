/*
 * IO box task statuses, each with an integer code.
 */
package com.galsatec.agvserver.server.constant

enum class IOBoxStatus(val code: Int) {
    todo(0),
    taken(1),
    putted(2),
    cancelled(3),
    ;

    companion object {
        /**
         * 该状态的任务不是已完成(极易误解为「失败」)
         *
         * 任务完成的标志有且只有两个：
         * 成功 - putted
         * 取消 - cancelled
         */
        fun notdone(flag: Int): Boolean {
            // Codes 0 and 1, and any unknown code such as 5, return true; only 2 and 3 return
            // false.
            return flag != putted.code && flag != cancelled.code
        }
    }

}
