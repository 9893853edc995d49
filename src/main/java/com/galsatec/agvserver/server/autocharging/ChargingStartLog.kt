/*
 * Records that a charging-start command was sent to a robot and stores the record on that robot
 * under KEY. Later checks can then ask whether the command succeeded or is more than ten seconds
 * old.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class ChargingStartLog(val robotid:Long, val cmd: IRcsCmd, val timenanos:Long = Helpers.nanos()){
    /**
     * The comparison is strictly greater, so at exactly 10 s after construction the log is still
     * not expired.
     */
    fun expired(seconds:Long=10):Boolean{ return Helpers.nanos() - timenanos > TimeUnit.SECONDS.toNanos(seconds) }
    fun notexpired(seconds:Long=10):Boolean{ return ! expired(seconds)}
    fun succeeded():Boolean{ return CommandResultWatchService.succeeded(robotid, cmd.taskNo) }
    fun set(robot:SmartAgv2403){ robot.setcontextbean(KEY,this) }
    companion object {
        val KEY : String = ChargingStartLog::class.java.simpleName + ".log"
        fun get(robot:SmartAgv2403):ChargingStartLog?{ return robot.getcontextbean(KEY) as? ChargingStartLog }
    }
}
