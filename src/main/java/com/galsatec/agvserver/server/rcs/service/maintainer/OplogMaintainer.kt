/*
 * Stores, for each robot, the oplog string attached to each outgoing command, keyed by task
 * number. It then removes the matching entries from the robot's task logs when a task is about to
 * pause or resume and its state code is not done. run installs three event-bus hooks. The sending
 * hook fills the map, and the pausing and resuming hooks both call toremovefailedtasklogs, which
 * reads the robot's current state. The map is kept on the robot object itself, so each robot has
 * its own.
 */
package com.galsatec.agvserver.server.rcs.service.maintainer

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.rcs.event.BeforeSendingRcscmdEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskPausingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskResumingEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.collections.QueuedMap
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object OplogMaintainer:Runnable {
    //region 自动注册
    private val runflag = AtomicBoolean(false)
    //endregion

    //region 事件接口
    fun raise(e:String,vararg args:Any){
        EventHelper.raise(this,e,*args)
    }
    //endregion

    //region 基础方法
    private fun info(robotId:Long, method:String, msg:Any?="called"){
        InfluxLogger.log(InfluxTable.robot,robotId,javaClass.simpleName,method,msg)
    }
    //endregion

    //region 数据访问接口
    private fun SmartAgv2403.robotoplog():QueuedMap<Long,String>{
        // The map is held on the robot under the key "oplog", and the lambda supplies a new empty
        // QueuedMap as the value.
        return this.require("oplog") {
            QueuedMap<Long,String>()
        }
    }
    //endregion

    override fun run() {
        // compareAndSet lets only the first call continue, so each handler is hooked once even if
        // run is called again or from several threads.
        if(!runflag.compareAndSet(false,true)) return
        EventBusService.hook(BeforeSendingRcscmdEvent::class,::handleBeforeSendingRcscmdEvent)
        EventBusService.hook(BeforeTaskResumingEvent::class,::handleBeforeTaskResumingEvent)
        EventBusService.hook(BeforeTaskPausingEvent::class,::handleBeforeTaskPausingEvent)
    }

    //region 实现
    internal fun handleBeforeTaskPausingEvent(e: BeforeTaskPausingEvent){
        info(e.robot.robotId,"handleBeforeTaskPausingEvent")
        toremovefailedtasklogs(e.robot)
    }
    internal fun handleBeforeTaskResumingEvent(e: BeforeTaskResumingEvent){
        info(e.robot.robotId,"handleBeforeTaskResumingEvent")
        toremovefailedtasklogs(e.robot)
    }
    internal fun handleBeforeSendingRcscmdEvent(e: BeforeSendingRcscmdEvent){
        val oplogmap = e.robot.robotoplog()
        // A command with a null oplog adds nothing, so a later pause or resume finds no entry for
        // that task number.
        e.oplog?.also {
            oplogmap[e.cmd.taskNo] = it
        }
    }
    private fun toremovefailedtasklogs(robot:SmartAgv2403){
        val state = robot.robotstate()
        // Without a state there are no task numbers to look up, so nothing is removed.
        if(state == null) {
            info(robot.robotId,"toremovefailedtasklogs","return state is null")
            return
        }
        val oplogmap = robot.robotoplog()
        info(robot.robotId,"toremovefailedtasklogs","chastask=${state.chasTaskNo}/${state.chasTaskState}, lifttask=${state.liftTaskNo}/${state.liftTaskState}")
        // Any chassis state code other than done leads to the removal of that task's oplog.
        if(state.chasTaskState != TaskStateFlag.done.code) {
            oplogmap[state.chasTaskNo]?.also {
                info(robot.robotId,"toremovefailedtasklogs","removing chasoplog=${it}")
                // If tasklogs returns null, the removal is skipped.
                robot.tasklogs()?.remove(it)
            }
        }
        // The lift task is checked on its own, so one call can remove both oplogs.
        if(state.liftTaskState != TaskStateFlag.done.code){
            oplogmap[state.liftTaskNo]?.also {
                info(robot.robotId,"toremovefailedtasklogs","removing liftoplog=${it}")
                robot.tasklogs()?.remove(it)
            }
        }
    }
    //endregion
}
