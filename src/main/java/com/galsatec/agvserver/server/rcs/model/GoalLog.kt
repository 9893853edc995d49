/*
 * Records a robot's goal with a volatile timestamp; expired() is true once more than timeout
 * milliseconds have passed.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.common.Helpers

data class GoalLog(val robotid: Long, val goalid: Long,
                   @Volatile var time: Long = Helpers.now()) {
    fun expired(timeout: Long = 5000): Boolean {
        val curr = Helpers.now()
        return (curr - time) > timeout
    }
}
