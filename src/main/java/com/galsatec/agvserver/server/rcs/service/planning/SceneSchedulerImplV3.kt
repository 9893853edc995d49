/*
 * Runs one scene's planning on a single daemon worker thread that steps every registered agent
 * about every 100 ms. Agents are added through register and kept in a concurrent map keyed by
 * robot id. Each cycle first checks each agent in ascending fnpriority order: agents that report
 * disposed or a different scene are dropped, and the rest run fnbeforeloop. Each agent then runs
 * fndoeventloop with the shared planning context. The loop starts only after
 * afterinitthen_100_starteventloop is called, and it stops once dispose sets the flag.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.boot.FinalBootedService
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.service.common.VirtualTaskIDService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.alibaba.druid.util.DaemonThreadFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SceneSchedulerImplV3(val sceneid: Long) : ISceneScheduler {
    private val agents = ConcurrentHashMap<Long, Agent>()
    /**
     * One thread means agent steps never overlap, while register and dispose may be called from
     * other threads.
     */
    private val workerthread: ExecutorService = Executors.newSingleThreadExecutor(DaemonThreadFactory(javaClass.simpleName + "-" + sceneid))

    /**
     * Volatile so the worker thread sees a flag written by dispose on another thread.
     */
    @Volatile
    private var disposeflag = false
    private val planningcontext: PlanningContext = PlanningContext(sceneid = sceneid)

    init {
        raise("afterinit")
    }

    private fun info(method: String, msg: Any? = "invoked") {
        InfluxLogger.log(InfluxTable.scheduler, sceneid, javaClass.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    val gIdleSleepMillis = TimeUnit.SECONDS.toMillis(3)
    val gHighCostMillis = 200L     // 超过200ms 要报警，说明系统过慢
    val gMinSleepMillis = 5L
    val gMaxSleepMillis = 100L

    /**
     * The startup delay is measured from construction, not from when the loop is submitted.
     */
    val gCreationTimeNanos = Helpers.nanos()
    val gStartupDelayNanos = TimeUnit.SECONDS.toNanos(RCSEnv.RCS_SCHEDULER_STARTUP_DELAY_SECONDS)

    override fun sceneid() = sceneid

    fun newprioritydesc(level: TaskPriorityCode = TaskPriorityCode.normal) =
            "${level.code}.${VirtualTaskIDService.newtaskiddesc()}"

    /**
     * submit returns at once; the loop then holds the only worker thread until disposal.
     */
    fun afterinitthen_100_starteventloop() {
        workerthread.submit {
            foreverPlanningLoop()
        }
    }

    private fun foreverPlanningLoop() {
        // 创建后先等待启动延时，再开始调度
        while (Helpers.nanos() - gCreationTimeNanos < gStartupDelayNanos) {
            info("mainloop", "server starting...")
            Thread.sleep(TimeUnit.SECONDS.toMillis(1))
        }

        // The flag is read only here, so dispose takes effect after the current pass and its sleep
        // finish.
        while (!disposeflag) {
            val t0 = Helpers.nanos()

            // A pass is skipped before boot completes, so no agent runs and no cost warning is
            // logged.
            if (!FinalBootedService.started()) {
                info("mainloop", "server booting...")
                Thread.sleep(gMaxSleepMillis)
                continue
            }

            // Catching here keeps one failing pass from ending the thread.
            runCatching {
                doAgentEventLoop()
            }.onFailure { val e = it;
                info("mainloop", "WARNING "+ e.message + " " + e.stackTraceToString())
            }

            //如果耗时不低于 gHighCostMillis，则记一个warning
            val cost = TimeUnit.NANOSECONDS.toMillis(Helpers.nanos() - t0)
            if (cost >= gHighCostMillis) {
                info("mainloop", "WARNING cost=" + cost)
            }

            // 无效场景(sceneid<=0)长时间休眠，否则用本轮剩余时间补足周期
            val iMillisToSleep = when {
                // Example: a pass costing 30 ms sleeps 70 ms; 150 ms gives -50, raised to 5 ms;
                // scenes with id 0 or less sleep 3000 ms.
                sceneid <= 0L -> gIdleSleepMillis
                else -> (gMaxSleepMillis - cost).coerceIn(gMinSleepMillis, gMaxSleepMillis)
            }
            Thread.sleep(iMillisToSleep)
            Thread.yield()
        }

        if (disposeflag) {
            // Shutdown is handed to Helpers.launch rather than called directly from the worker's
            // own task.
            Helpers.launch {
                workerthread.shutdown()
            }
        }
    }

    private fun doAgentEventLoop() {
        doBeforeAgentLoop()
        doDetectDeadlock()
        doMainAgentLoop()
    }

    /**
     * sortedBy copies the values into a list, so removing from the map inside the loop is allowed.
     * Each agent has its own runCatching, so one failure does not skip the others.
     */
    private fun doBeforeAgentLoop() = agents.values.sortedBy { it.fnpriority() }.forEach { a ->
        runCatching {
            if (a.fndisposed()) {
                agents.remove(a.robotid)
                doBeforeAgentLoopRemoveAgent(a.robotid, "disposed")
            } else {
                val info: RobotInfo = a.fninfo()
                // An agent whose robot moved to another scene is dropped here along with its path
                // limitations.
                if (info.sceneId != sceneid) {
                    doBeforeAgentLoopRemoveAgent(a.robotid, "scene changed to ${info.sceneId}")
                } else {
                    FunctionTracker.begin(this, "doagentloop", 106, "beforeloop robot=${a.robotid}") {
                        a.fnbeforeloop()
                    }
                }
            }
        }.onFailure {
            info("doBeforeAgentLoop", "WARNING before loop: failed robot ${a.robotid}")
            // The stack trace is cut to 500 characters to bound the log entry.
            info("doBeforeAgentLoop", it.stackTraceToString().take(500))
        }
    }

    private fun doBeforeAgentLoopRemoveAgent(robotid: Long, cause: String? = null) {
        info("doBeforeAgentLoop", "removing agent $robotid, cause=$cause")
        agents.remove(robotid)
        planningcontext.pathLimitationContext.removeByRobotId(robotid)
    }

    /**
     * Public counterpart of the removal above, logged under its own method name.
     */
    fun doRemoveAgent(robotid: Long, cause: String? = null) {
        info("doRemoveAgent", "removing agent $robotid, cause=$cause")
        agents.remove(robotid)
        planningcontext.pathLimitationContext.removeByRobotId(robotid)
    }

    private fun doMainAgentLoop() {
        agents.values.sortedBy { it.fnpriority() }.forEach { a ->
            runCatching {
                FunctionTracker.begin(this, "doagentloop", 126, "eventloop robot=${a.robotid}") {
                    a.fndoeventloop(planningcontext)
                }
            }.onFailure {
                info("doMainAgentLoop", "WARNING eventloop: failed robot ${a.robotid}")
                info("doMainAgentLoop", it.stackTraceToString().take(500))
            }
        }
    }

    private fun doDetectDeadlock() {
    }

    private fun doscenestatesync() {
    }

    override fun register(agent: Agent) {
        // A second agent with the same robot id replaces the first.
        agents[agent.robotid] = agent
    }

    override fun dispose() {
        info("dispose", "called")
        disposeflag = true
    }
}
