/*
 * Lets robots treat their own inner cells as box sources and destinations during ioswap work by
 * reacting to events on the shared event bus. run only raises afterRun, and none of the handlers
 * below receives anything until afterRunThen_100_toHookEvents has registered it. Each handler
 * checks whether the event's box has its source or destination inside the AGV, then sets flags
 * such as forced, layer or cancelled on that event. When the robot reports an inner stack change,
 * onInnerStackChanged marks PutBox or TakeBox steps as succeeded in the robot's control logs from
 * IOSwapOrderExecutor.
 */
package com.galsatec.agvserver.server.agvcell

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.constant.AgvInnerCells
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterInnerStackChangedEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePickingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.ControlLogs
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.eventing.EventHelper

/**
 * @define Service newname="AgvInnerCellService"
 */
object AgvInnerCellService : Runnable {
    /**
     * Writes to the robot table in InfluxDB, keyed by robot id, with this object's simple class
     * name as the source and the given method label.
     */
    fun log(robotid:Long,method:String,msg:Any?){
        InfluxLogger.log(InfluxTable.robot,robotid,javaClass.simpleName,method,msg)
    }

    fun raise(e:String, vararg args:Any){
        EventHelper.raise(this,e,*args)
    }
    /**
     * Raises afterRun through EventHelper with this object as the sender.
     */
    override fun run(){
        raise("afterRun")
    }

    /**
     * @afterRun priority=100 toHookEvents
     */
    fun afterRunThen_100_toHookEvents() {
        // Each handler is attached by event class, so an event type with no hook here goes
        // unhandled by this object.
        EventBusService.hook(BeforeCheckingStoreBoxEvent::class, ::onBeforeConfirmStore)
        EventBusService.hook(BeforeSendingStoreBoxCmdEvent::class, ::onBeforeSendingStore)
        EventBusService.hook(BeforeMovingToWorkingTargetEvent::class, ::onBeforeMoving)
        EventBusService.hook(IOSwapBeforePickingEvent::class, ::onBeforePicking)
        EventBusService.hook(BeforeCheckingForkWhenPuttingEvent::class, ::onBeforeCheckingForkWhenPutting)
        EventBusService.hook(AfterInnerStackChangedEvent::class, ::onInnerStackChanged)
    }

    /**
     * Only inner-cell destinations set forced, and only they are logged; other boxes leave the
     * event as it came.
     */
    fun onBeforeConfirmStore(e: BeforeCheckingStoreBoxEvent) {
        val box= e.box
        if (box.isDstInAgv()) {
            e.forced=true
            logOnBeforeConfirmStore(e,"dst=${box.dstalias} forced=true")
        }
    }
    fun onBeforeSendingStore(e:BeforeSendingStoreBoxCmdEvent){
        val box=e.box
        // Boxes whose destination alias is not an inner cell return without logging.
        val dst= AgvInnerCells.of(box.dstalias)?:return
        val stacks=e.stacks
        // The destination layer is used only if it indexes an existing, empty stack. For example,
        // layer 2 with three stacks and stacks[2] empty sets layer 2. With only two stacks, the
        // event keeps its earlier layer and logs empty=false.
        if(dst.layer<stacks.size){
            if(stacks[dst.layer].isEmpty()){
                e.layer=dst.layer
                logOnBeforeSendingStore(e,"dst=${box.dstalias} empty=true layer=${e.layer}")
                return;
            }
        }
        logOnBeforeSendingStore(e,"dst=${box.dstalias} empty=false layer=${e.layer}")
    }

    fun onBeforeMoving(e: BeforeMovingToWorkingTargetEvent){
        val box=e.box
        // Taking flags test the box's source and putting flags test its destination; a match
        // cancels the move to the working target.
        when(e.opflag ){
            IOSwapOPFlag.takinginside,IOSwapOPFlag.ioswaptaking->{
                if(box.isSrcInAgv()){
                    e.cancelled=true
                    logOnBeforeMoving(e,"src=${box.srcalias} cancel=true")
                }
            }
            IOSwapOPFlag.puttinginside,IOSwapOPFlag.ioswapputting->{
                if(box.isDstInAgv()){
                    e.cancelled=true
                    logOnBeforeMoving(e,"dst=${box.dstalias} cancel=true")
                }
            }
            else->{
                // Unknown flags never change cancelled and are only logged.
                logOnBeforeMoving(e,"WARNING opflag=unknown")
            }
        }
    }
    fun onBeforePicking(e:IOSwapBeforePickingEvent){
        // Events that an earlier handler already cancelled are left alone.
        if(e.cancelled)return;

        val box=e.box
        if(box.isDstInAgv()){
            e.cancelled=true
            logOnBeforePicking(e,"dst=${box.dstalias} cancel=true")
            return;
        }
    }
    fun onBeforeCheckingForkWhenPutting(e: BeforeCheckingForkWhenPuttingEvent){
        if(e.cancelled)return;

        val box=e.box
        if(box.isDstInAgv()){
            // PutBox is recorded as successful before the fork check is cancelled, so an inner put
            // is counted as done without checking the fork.
            val logs=IOSwapOrderExecutor.getControlLogs(e.robot)
            logs.succeed(AgvActionFlag.PutBox,box.boxid())
            e.cancelled=true
            logOnBeforeCheckingForkWhenPutting(e,"dst=${box.dstalias} logs.PutBox=true")
        }
    }
    fun onInnerStackChanged(e:AfterInnerStackChangedEvent){
        // State changes for robots unknown to RobotLsmService are ignored.
        val robot= RobotLsmService.get(e.newstate.robotId)?:return

        val taskModelCode= robot.task().modelCode
        if(taskModelCode!= TaskModelCode.ioswap.code && taskModelCode!= TaskModelCode.batchpicking.code ){
            logOnInnerStackChanged(robot,"return task.model=${robot.task().modelCode}")
            return;
        }

        // compare the inner stacks without their first entry
        val oldstack=e.oldstate.stacklist().let { it.subList(1, it.size) }
        val newstack=e.newstate.stacklist().let { it.subList(1, it.size) }
        // Joined strings compare order as well as content, so a pure reordering passes this check
        // and is logged.
        val s1=oldstack.joinToString()
        val s2=newstack.joinToString()

        if(s1==s2)return
        logOnInnerStackChanged(robot,"$s1 to $s2")

        val boxlist=IOSwapOrderExecutor.getBoxList(robot)
        val innerSrcMap=boxlist.filter{it.isSrcInAgv()}.associateBy { it.boxcode }
        val innerDstMap=boxlist.filter{it.isDstInAgv()}.associateBy { it.boxcode }
        val ctlLogs=IOSwapOrderExecutor.getControlLogs(robot)
        // Codes that appear only in the new stack are new stores. For example, old [A,B] and new
        // [B,C] give C here and A below. Only codes that match an inner-destination box get
        // PutBox.
        val newStoreList= newstack.filter{!oldstack.contains(it)}
        for( code in newStoreList){
            val box= innerDstMap[code]?:continue
            logOnInnerStackChanged(robot,"succeeded PutBox ${box.boxid()}")
            ctlLogs.succeeded(AgvActionFlag.PutBox, box.boxid())
        }
        // Codes gone from the new stack count as picks, and only codes that match an inner-source
        // box get TakeBox.
        val newPickList= oldstack.filter{!newstack.contains(it)}
        for( code in  newPickList){
            val box= innerSrcMap[code]?:continue
            logOnInnerStackChanged(robot,"succeeded TakeBox ${box.boxid()}")
            ctlLogs.succeeded(AgvActionFlag.TakeBox, box.boxid())
        }
    }

    /**
     * These helpers put the box id into the method label, so log rows can be filtered per box.
     */
    private fun logOnBeforeConfirmStore(e:BeforeCheckingStoreBoxEvent,msg:Any?){
        log(e.robot.robotId,"onBeforeConfirmStore box=${e.box.boxid()}",msg)
    }
    private fun logOnBeforeSendingStore(e:BeforeSendingStoreBoxCmdEvent,msg:Any?){
        log(e.robot.robotId ,"BeforeSendingStore box=${e.box.boxid()}",msg)
    }
    private fun logOnBeforeMoving(e: BeforeMovingToWorkingTargetEvent,msg:Any?){
        log(e.robot.robotId ,"onBeforeMoving box=${e.box.boxid()}",msg)
    }
    private fun logOnBeforePicking(e: IOSwapBeforePickingEvent,msg:Any?){
        log(e.robot.robotId ,"onBeforeMoving box=${e.box.boxid()}",msg)
    }
    private fun logOnBeforeCheckingForkWhenPutting(e:BeforeCheckingForkWhenPuttingEvent,msg:Any?){
        log(e.robot.robotId ,"onBeforeMoving box=${e.box.boxid()}",msg)
    }
    private fun logOnInnerStackChanged(robot: SmartAgv2403,msg:Any?){
        log(robot.robotId,"onInnerStackChanged",msg)
    }
}
