/*
 * Runs a list of robot commands again and again for one robot, as a chain of steps. Each step ends
 * by raising a named event through EventHelper instead of calling the next step directly, and the
 * public after…Then… methods take the arguments those events carry. One round checks that the
 * robot is online, or polls every 5 s until it is. It then sends the next command with a fresh
 * task number, saves a TaskLog, and polls every second for the result before starting again. The
 * steps and their timer callbacks share mutable fields, and setting canceled stops any pending
 * step at its next check.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.domain.RobotSession
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.domain.store.RobotSessionStore
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.IRcsTask
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.schedule.TaskSNService
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.common.Helpers.launch
import com.galsatec.common.Helpers.now
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * As a data class, equals and hashCode use only Times and CmdList, so two loops with the same
 * commands compare equal whatever their progress.
 */
data class LoopTask(val Times:Int, val CmdList:List<IRcsCmd>):RcsCmdBase(prefix = PREFIX),IRcsTask{
    companion object {
        const val PREFIX = "loop"
        /**
         * Shared counter that gives each instance a distinct handle for the logs.
         */
        val HANDLES = AtomicLong(0)
        /**
         * Read on every timeout check, so a changed value also applies to running tasks; 3 * 60 =
         * 180 s, or 180000 ms.
         */
        @Volatile
        var AGV_CMD_TIMEOUT_SECONDS = 3 * 60L
    }

    private var robotId = 0L
    private var canceled = false
    /**
     * Starts at -1 so that the first increment selects CmdList[0].
     */
    private var index = -1
    private var loopCount =0
    private val handle = HANDLES.incrementAndGet()
    private var finished = false
    /**
     * Set at construction and reset on each send, so one timeout window covers both the wait for
     * the robot to come online and the wait for a result.
     */
    private var since = now()

    private  fun info(method:String, msg:Any? = "called") {
        InfluxLogger.log(InfluxTable.robot,robotId,this::class.java.simpleName,method,msg)
    }
    private fun raise(e:String,vararg args:Any?){
        EventHelper.raise(this,e,*args)
    }
    private fun timeout() = now() >= since + TimeUnit.SECONDS.toMillis(AGV_CMD_TIMEOUT_SECONDS)
    override fun start(robotId: Long) {
        this.robotId = robotId
        info("start handle=$handle $this")
        Service.register(robotId, this)
        launch{ goon() }
    }

    override fun cancel() {
        info("cancel")
        // Only sets the flag. Pending timers notice it at their next tick, up to 5 s later while
        // waiting online or 1 s later while waiting for a result.
        canceled = true
    }
    private fun goon(){
        info("goon")
        if(canceled){
            info("goon","canceled")
            return
        }
        raise("afterGoon")
    }
    fun afterGoonThenCheckOnline() {
        info("CheckOnline")
        val session = RobotSessionStore.getByRobotID(robotId)
        if(session != null) {
            if( RobotStateWatchService.isOnline(robotId)) {
                info("CheckOnline","online")
                raise("afterOnline",session)
                return
            }else {
                info("CheckOnline","state expired: ${session.websocId}")
            }
        }else {
            info("CheckOnline","session not found: $robotId")
        }
        info("CheckOnline","offline")
        raise("afterOffline")
    }

    fun afterOfflineThenWaitOnline() {
        info("afterOfflineThenWaitOnline","called")
        // Generation counter: each call bumps it, so a poller from an earlier call sees a changed
        // value at its next tick and stops, leaving only the newest one.
        iWaitFlag++
        val flag = iWaitFlag
        // The callback's Boolean result decides whether polling continues, and every stopping case
        // returns false.
        TimerService.timer(TimeUnit.SECONDS.toMillis(5)) {
            if (canceled || flag != iWaitFlag) {
                info("afterOfflineThenWaitOnline","canceled")
                return@timer false
            }
            // 检查是否超时
            if (timeout()) {
                info("afterOfflineThenWaitOnline","timeout")
                return@timer false
            }
            val session = RobotSessionStore.getByRobotID(robotId)
            if (session != null) {
                // A session that is present but not online keeps polling, like the
                // missing-session case.
                if( RobotStateWatchService.isOnline(robotId)) {
                    info("afterOfflineThenWaitOnline","online")
                    raise("afterOnline",session)
                    return@timer false
                }else{
                    info("afterOfflineThenWaitOnline","state expired: ${session.websocId}")
                    return@timer flag == iWaitFlag
                }
            }else{
                info("afterOfflineThenWaitOnline","offline")
                flag == iWaitFlag
            }
        }
    }
    private var iWaitFlag = 0
    fun afterOnlineThenRunNextCmd(session:RobotSession) {
        info("afterOnlineThenRunNextCmd",session)
        // Example with two commands and Times = 2: index runs 0, 1, then wraps to 0 with loopCount
        // 1, runs 1, then wraps with loopCount 2 and stops. Each command is therefore sent Times
        // times, and a Times of 0 or 1 still sends each command once.
        index ++
        if(index >= CmdList.size) {
            index = 0
            ++loopCount
            if(loopCount >= Times) {
                info("afterOnlineThenRunNextCmd", "loop complete")
                // Completion reuses the canceled flag, which also lets Service.clean drop the
                // task.
                canceled = true
                return
            }
        }
        val cmd = CmdList[index]
        // Cleared before sending so that a result recorded for the previous command cannot count
        // for this one.
        finished = false
        since = now()
        // Each send draws a new task number, the key that checkTaskResult uses to look up the
        // result.
        cmd.taskNo = TaskSNService.inc()
        RobotControlService.send(robotId, cmd)
        info("afterOnlineThenRunNextCmd","send ${cmd.taskNo} $cmd")
        // 保存任务到DB
        val log= TaskLog()
        log.robotId = session.robotId
        log.taskNo = cmd.taskNo
        log.cmd = cmd.toString()
        TaskLog.save(log)
        raise("afterSendCmd", log)
    }

    fun afterSendCmdThenWaitTaskResult(task:TaskLog) {
        info("afterSendCmdThenWaitTaskResult",task)
        TimerService.timer(TimeUnit.SECONDS.toMillis(1)){
            if(timeout()){
                info("afterSendCmdThenWaitTaskResult","timeout")
                // The log is saved with status code 4 and errMsg timeout in a separate launch, and
                // the whole loop stops, not just this command.
                task.statusCode = 4
                task.errMsg = "timeout"
                launch {
                    TaskLog.save(task)
                }
                canceled = true
            }else {
                // 检查任务执行情况直到成功或者失败
                checkTaskResult(task)
            }

            if (canceled) {
                info("afterSendCmdThenWaitTaskResult","canceled")
                false
            } else if (finished) {
                info("afterSendCmdThenWaitTaskResult","finished")
                raise("afterTaskFinished")
                false
            } else {
                // Reached only while neither flag is set, so this keeps polling.
                !canceled && !finished
            }
        }
    }
    private fun checkTaskResult(log:TaskLog){
        info("checkTaskResult", log)
        if(CommandResultWatchService.succeeded(log.robotId, log.taskNo)){
            info("checkTaskResult","task done")
            finished = true
        }else if(CommandResultWatchService.failed(log.robotId, log.taskNo)){
            // A failed command ends the whole loop rather than moving on to the next command.
            canceled = true
            info("checkTaskResult","checkTaskResult WARN task error")
        }
    }

    fun afterTaskFinishedThenGoon() {
        info("afterTaskFinishedThenGoon","called")
        launch {
            goon()
        }
    }


    /**
     * Holds at most one loop per robot id. Its init schedules a cleanup every 10 s that removes
     * every task whose canceled flag is set, including completed loops.
     */
    object Service{
        init {
            // gc/auto clean task
            TimerService.timer(TimeUnit.SECONDS.toMillis(10)){
                launch { clean() }
                true
            }
        }
        private fun clean(){
            tasks.filter { it.value.canceled }.map {tasks.remove(it.key)}
        }
        private val tasks = ConcurrentHashMap<Long, LoopTask>()
        fun register(robotId:Long, task: LoopTask){
            // The replaced task is cancelled before the new one takes the slot, so its timers stop
            // at their next tick.
            tasks[robotId]?.cancel()
            tasks[robotId] = task
        }
        fun cancel(robotId:Long){
            tasks[robotId]?.cancel()
        }
    }
}
