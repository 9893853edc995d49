/*
 * Keeps a bounded history of robot states per robot and answers online and task-number queries
 * from the newest entry. After run raises afterRun once, a hook on EventBusService turns each
 * RobotStateMsg into an afterRobotStateMsg event. One step compares the new stacking state with
 * the stored tail and publishes AfterInnerStackChangedEvent on change; another pushes the state
 * into the queue and saves it to RobotMonitorStore. The comparison relies on the tail still
 * holding the previous state, so it must run before the push.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.store.RobotMonitorStore
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterInnerStackChangedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

object RobotStateWatchService: Runnable {
    // 日志记录对象
    private val logger = LoggerFactory.getLogger(RobotStateWatchService::class.java.simpleName)
    /**
     * Per-robot history queues, created on demand and dropped after three days without access,
     * each holding up to iMaxHistoryStates entries.
     */
    private val items = CacheBuilder.newBuilder().expireAfterAccess(3, TimeUnit.DAYS).build<Long, SizeLimitedQueue<RobotState>>()

    fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    fun log(robotid: Long, method: String, msg: Any?) {
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            javaClass.simpleName,
            method,
            msg
        )
    }

    /**
     * Guarded by bRunFlag, so afterRun is raised only on the first call.
     */
    override fun run() {
        if (bRunFlag) {
            return
        }
        else {
            bRunFlag = true
            raise("afterRun")
        }
    }

    ///////////////////////////////////////////////////////////////
    // 通知
    /////////////////////////////////////////////////////////////

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(RobotStateMsg::class) {
            raise("afterRobotStateMsg", it)
        }
    }

    fun afterRobotStateMsgThen_100_toRaiseStackChanged(msg: RobotStateMsg) {
        val state = msg.state ?: return
        fun _log(s: Any?) {
            log(state.robotId, "toRaiseStackChanged", s)
        }
        val new_stack = state.stackingState
        // With no history yet, the first message is compared against RobotState.empty, so it
        // raises a stack change whenever its stacking state differs from the empty state's.
        val old_state = queueOf( state.robotId ).tail() ?: RobotState.empty
        val old_stack = old_state?.stackingState
        if ( new_stack != old_stack ) {
            //----------------------------------------------------------------------------
            //
            // 发布小车堆叠变更事件
            //
            //----------------------------------------------------------------------------
            EventBusService.raise(
                AfterInnerStackChangedEvent(
                    old_state,
                    state
                )
            )
        }
    }

    fun afterRobotStateMsgThen_200_toSaveRobotState(msg: RobotStateMsg) {
        val state = msg.state ?: return
        val queue = queueOf(state.robotId)
        queue.push(state)
        RobotMonitorStore.saveRobotState(state)
    }

    ///////////////////////////////////////////////////////////////
    // 方法
    /////////////////////////////////////////////////////////////

    fun queueOf(robotid: Long): SizeLimitedQueue<RobotState> {
        // The loader runs only on a cache miss, so every caller for the same robot shares one
        // queue.
        return items.get(robotid) {
            return@get SizeLimitedQueue<RobotState>(iMaxHistoryStates)
        }
    }

    /**
     * Returns 0 when the robot has no recorded state.
     */
    fun getChasTaskNo(robotId: Long): Long {
        val state = queueOf(robotId).tail()
        return state?.chasTaskNo ?: 0L
    }

    fun getLiftTaskNo(robotId: Long): Long {
        val state = queueOf(robotId).tail()
        return state?.liftTaskNo ?: 0L
    }

    /**
     * Online when the newest state is stamped within AGV_OFFLINE_SECONDS of now. Example: with 30
     * seconds and Helpers.nanos() at 100 s, a state stamped at 80 s is online and one at 65 s is
     * not; no state means offline.
     */
    fun isOnline(robotId: Long): Boolean {
        val timeout_nanos = Duration.ofSeconds(
            RCSEnv.AGV_OFFLINE_SECONDS.toLong()
        ).toNanos()
        val min_timeout_nanos = Helpers.nanos() - timeout_nanos
        val state = queueOf(robotId).tail()
        return state?.let { return@let it.timenanos > min_timeout_nanos } ?: false
    }

    fun isOffline(robotId: Long): Boolean {
        return !isOnline(robotId)
    }

    fun getRobotState(robotId: Long): RobotState? {
        return queueOf(robotId).tail()
    }


    private var bRunFlag = false

    private const val iMaxHistoryStates = 300
    private const val iTimeoutSeconds = 300L

}
