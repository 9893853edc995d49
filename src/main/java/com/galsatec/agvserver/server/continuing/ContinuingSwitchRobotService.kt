package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.service.ServiceBase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hooks [ContinuingSwitchRobotEvent] and generates a new bill from the boxes still to do.
 */
object ContinuingSwitchRobotService : ServiceBase() {

    /**
     * Guards registration: compareAndSet lets only the first call through, and the flag is set
     * before the env check, so a first call with the switch off also blocks every later call.
     */
    private val hookflag = AtomicBoolean(false)

    private fun info(method: String, msg: Any? = "begin")
    {
        InfluxLogger.log(InfluxTable.rgs, -1L, javaClass.simpleName, method, msg)
    }

    private fun afterrunthen_100_hookevents_log(msg:Any? = "begin")
    {
        info("afterrunthen_100_hookevents",msg)
    }
    fun afterrunthen_100_hookevents() {
        if (!hookflag.compareAndSet(false,true)) return

        val e = RCSEnv.RCS_ENABLE_EMPTYCHAS_AUTO_CONTINUE
        afterrunthen_100_hookevents_log("env.RCS_ENABLE_EMPTYCHAS_AUTO_CONTINUE=$e")
        if (e==false) return



        EventBusService.hook(ContinuingSwitchRobotEvent::class,::handleContinuingSwitchRobotEvent)


    }


    private fun handleContinuingSwitchRobotEvent_log(msg:Any? = "begin")
    {
        info("handleContinuingSwitchRobotEvent",msg)
    }

    fun handleContinuingSwitchRobotEvent(e: ContinuingSwitchRobotEvent) {
        val robot = e.robot
        val rbtid = robot.robotId
        val taskid = e.task.taskId
        val boxlist = e.boxlist.map { listOf(it.boxcode,it.statusflag,it.srcalias,it.dstalias)}
        handleContinuingSwitchRobotEvent_log("robot=${rbtid} task=${taskid} boxlist=$boxlist" )



        val task = e.task

        if (task.modelCode != TaskModelCode.ioswap.code) {
            handleContinuingSwitchRobotEvent_log("return task.model ${task.modelCode}")
            return
        }

        val takenbox = e.boxlist.find { it.statusflag == IOBoxStatus.taken.code }
        if (takenbox!= null) {
            handleContinuingSwitchRobotEvent_log("WARNING: already taken ${listOf(takenbox.boxcode,takenbox.srcalias,takenbox.dstalias)}")
            return
        }


        val todolist = e.boxlist.filter { it.statusflag == IOBoxStatus.todo.code }

        if(todolist.isEmpty()) {
            handleContinuingSwitchRobotEvent_log("WARNING: todolist empty")
            return
        }

        val newbill = BillInfo(task,todolist)
        // Failures from genNewBill are logged one stack-trace line per entry and not rethrown;
        // inside onFailure, e is the throwable and shadows the event parameter.
        runCatching {
            val billid = IContinuingDataService.instance().genNewBill(newbill)
            handleContinuingSwitchRobotEvent_log("newbillid=${billid}")
        }.onFailure { e->
            e.stackTraceToString().lines().forEach { handleContinuingSwitchRobotEvent_log(it) }
        }



    }


}
