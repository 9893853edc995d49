/*
 * Keeps, per robot, the time of its last low-power check as a context bean under KEY. get falls
 * back to a zero-time record when none is stored, set stamps the current clock and reset clears it
 * to zero; expired compares that stamp plus a timeout against now.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class LowPowerDetectLog(
    val robotid:Long,
    val timenanos:Long = 0,//上次 检测的时间

){

    companion object
    {
        val KEY = LowPowerDetectLog::class.java.simpleName+".log"

        fun get(robot:SmartAgv2403): LowPowerDetectLog {
            return robot.require(KEY){ LowPowerDetectLog(robot.robotId,0) }
        }
        fun set(robot:SmartAgv2403,timenanos:Long=Helpers.nanos()){
            robot.setcontextbean(KEY, LowPowerDetectLog(robot.robotId,timenanos))
        }
        fun reset(robot:SmartAgv2403){
            robot.setcontextbean(KEY,LowPowerDetectLog(robot.robotId,0))
        }
    }
    /**
    * 是否过期
    **/
    fun expired(timeout_seconds:Long):Boolean{
       val now = Helpers.nanos()
       // Example: with timenanos 1000 and a 2-second timeout, this is true once now reaches
       // 2000001000.
       return  timenanos +  TimeUnit.SECONDS.toNanos(timeout_seconds) <= now
    }
    /**
     * 是否没过期
     **/
    fun notexpired(timeout_seconds: Long):Boolean{
        return !expired(timeout_seconds)
    }

}
