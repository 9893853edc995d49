/*
 * Publishes each served robot's live state to Redis on a one-second timer. run raises afterRun,
 * afterRunThen_100_toCheckEnabled raises afterEnabled unless RCSEnv marks this service disabled,
 * and afterEnabledThen_100_toStartPublish starts the timer that calls toPublishRobotStates. Each
 * tick builds a map per robot, serializes it to JSON and writes it under RobotStateEx:<robotId>
 * only when it differs from the JSON cached for that robot.
 */
package com.galsatec.agvserver.server.statepub

import com.galsatec.agvserver.server.constant.MovingFlags
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.time.DateExtention
import com.galsatec.common.time.ofEpochMillis
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

object RobotStatePublishService : Runnable {

    private val runflag = AtomicBoolean(false)
    private fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)
    }

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // Only the first call of run raises afterRun; any later call returns at once, so the chain
        // cannot start twice.
        if (!this.runflag.compareAndSet(false, true)) return
        this.raise("afterRun")
    }

    fun afterRunThen_100_toCheckEnabled(): Unit {
        if (RCSEnv.disabled(javaClass.simpleName)) {
            this.afterRunThen_100_toCheckEnabled_log("disabled=true")
            return
        }
        this.raise("afterEnabled")
    }

    fun afterEnabledThen_100_toStartPublish(): Unit {
        this.afterEnabledThen_100_toStartPublish_log("begin")
        val duration = Duration.ofSeconds(1)
        // A failure inside toPublishRobotStates is caught and logged with a WARNING prefix rather
        // than thrown, but it ends that tick's loop, so the robots after the failing one are
        // skipped until the next tick.
        TimerService.timer(duration.toMillis()) {
            val cc = runCatching { this.toPublishRobotStates() }
            if (cc.isFailure) {
                val e = cc.exceptionOrNull()
                this.afterEnabledThen_100_toStartPublish_log("WARNING " + e?.message)
            }
            return@timer true
        }
    }

    /**
     * Last published JSON per robotId; an entry drops 3 days after it was written, and the next
     * tick then publishes that robot again even if nothing changed.
     */
    private val gStateCache = CacheBuilder.newBuilder()
        .expireAfterWrite(3, java.util.concurrent.TimeUnit.DAYS)
        .build<Long, String>()

    fun toPublishRobotStates(): Unit {
        val servedAgvs = RobotInfoService.all()
        for (ro in servedAgvs) {
            // Served robots with no live entry in RobotLsmService are skipped and publish nothing.
            val robot = RobotLsmService[ro.robotId] ?: continue

            robot.scenemodel()
            val robotmeta = robot.pos()
            val robotstateObj = robot.robotstate()
            val robotstate = robotstateObj.toMap().toMutableMap()
            // The timestamp is formatted to the second, so the JSON also changes whenever the
            // state's time moves to a new second.
            val lastUpdate = ofEpochMillis(robotstateObj.timeInMillis).format(DateExtention.gFormat2Second)
            robotstate["updateTime"] = lastUpdate
            robotstate["sceneId"] = robot.info.sceneId

            val taskid = robot.taskid()
            robotstate["taskId"] = taskid
            robotstate["dutyFlag"] = robot.dutyflag

            // The checks run in order and the first true one wins, so a robot reporting both
            // forward motion and rotation is published as Forwarding.
            val movingFlag = if (robot.isforwardmoving()) {
                MovingFlags.Forwarding
            } else if (robot.isbackwardmoving()) {
                MovingFlags.Backwarding
            } else if (robot.isrotating()) {
                MovingFlags.Rotating
            } else
                MovingFlags.Stopped
            robotstate["movingFlag"] = movingFlag.code

            robotstate["offlineFlag"] = robot.isOffline()
            // True only when all three hold: the robot is stopped, its task id is 0, and its
            // current point's model code is the parking area.
            robotstate["parkingFlag"] = listOf(
                movingFlag == MovingFlags.Stopped,
                taskid == 0L,
                robotmeta?.modelcode == PointModelCode.parkingarea,
            ).all { it }
            robotstate["chargingFlag"] = robotstateObj.charging()
            robotstate["avoidingFlag"] = false
            // The point key is left out when pos returns null, while passingPoint and goalPoint
            // below are always written.
            if (robotmeta != null) {
                robotstate["point"] = mapOf(
                    "x" to robotmeta.x,
                    "y" to robotmeta.y,
                    "pointId" to robotmeta.pointId,
                    "pointName" to robotmeta.pointname,
                )
            }
            val passingPoint=robot.nextPassingPoint()
            robotstate["passingPoint"] = mapOf(
                "x" to passingPoint.x,
                "y" to passingPoint.y,
                "pointId" to passingPoint.pointId,
                "pointName" to passingPoint.pointname,
            )

            val goalPoint=robot.destPoint()
            robotstate["goalPoint"] = mapOf(
                "x" to goalPoint.x,
                "y" to goalPoint.y,
                "pointId" to goalPoint.pointId,
                "pointName" to goalPoint.pointname,
            )
            // Change detection compares the whole JSON string, so a change in any field,
            // updateTime included, counts as a new state.
            val json = GsonLib.toJson(robotstate)
            // only push to redis when the state changed since the last publish
            if (this.gStateCache.getIfPresent(ro.robotId) != json) {
                this.gStateCache.put(ro.robotId, json)
                val redisService = RedisService.instance()
                // The cache is updated before this write, so if instance returns null the state is
                // not sent and is not retried until the JSON changes.
                redisService?.set("RobotStateEx:${ro.robotId}", json)
            }
        }
    }

    private fun afterRunThen_100_toCheckEnabled_log(msg: Any?) {
        this.log("toCheckEnabled", msg)
    }

    private fun afterEnabledThen_100_toStartPublish_log(msg: Any?) {
        this.log("toStartPublish", msg)
    }
}
