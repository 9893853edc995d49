/*
 * Records a charging-stop command sent to a robot, with its creation time in nanos. set stores it
 * in the robot's context under KEY, and get reads it back, giving null when it is absent or of
 * another type.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class ChargingStopLog(val robotid:Long, val cmd:IRcsCmd, val timenanos:Long = Helpers.nanos()){
    fun expired(seconds:Long=10):Boolean { return Helpers.nanos() - timenanos > TimeUnit.SECONDS.toNanos(seconds)  }
    fun notexpired(seconds:Long=10):Boolean { return ! expired(seconds)  }
    /**
     * Success is looked up by robot id and the command's taskNo.
     */
    fun succeeded():Boolean { return CommandResultWatchService.succeeded(robotid,cmd.taskNo) }
    fun set(robot: SmartAgv2403){ robot.setcontextbean(KEY,this)}
    companion object {
        val KEY:String = ChargingStopLog::class.java.simpleName + ".log"
        fun get(robot:SmartAgv2403):ChargingStopLog?{ return robot.getcontextbean(KEY) as? ChargingStopLog }
    }
}
