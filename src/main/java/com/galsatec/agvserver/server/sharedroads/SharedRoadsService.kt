/*
 * Holds a robot's move when it is about to enter a shared road that it has not locked. Run raises
 * afterRun only on its first call, and the hook method registers onBeforeChasMoving on the event
 * bus. For each move, the handler checks that the scene is enabled and finds the first road area
 * that covers both the start and the destination. It then reads that road's Redis status key for
 * this robot. On a match the move proceeds; otherwise the move is cancelled and a five-second lock
 * request is written to Redis. A per-robot SharedRoadContext keeps check and request logs that
 * skip repeated Redis reads and writes for the same road.
 */
package com.galsatec.agvserver.server.sharedroads

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.agvserver.server.staticrules.rules.Rule82XianGongSharedRoads
import com.galsatec.agvserver.server.staticrules.rules.Rule91EnableSharedRoadsService
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.DoubleExtension
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.springframework.data.redis.core.StringRedisTemplate

object SharedRoadsService : Runnable {
    private val runflag = AtomicBoolean(false)

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)
    fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    fun log(method: String, robotid: Long, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)

    override fun run() {
        // compareAndSet lets only the first call through, so afterRun is raised once however often
        // run is invoked.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents() {
        afterRunThen_100_toHookEvents_log("begin")
        EventBusService.hook(BeforeChasMovingEvent::class) { onBeforeChasMoving(it) }
    }

    /**
     * The scene counts as enabled if any Rule91 entry for it is enabled, or failing that if any
     * Rule82 rule for it lists at least one road.
     */
    fun isEnabled(sceneid: Long): Boolean {
        var enabled = Rule91EnableSharedRoadsService.cachedlist.bysceneid(sceneid).any { it.enabled }

        if (enabled) return true

        val roads = Rule82XianGongSharedRoads.cachelist.bysceneid(sceneid)
        enabled = roads.any { it.items.isNotEmpty() }

        return enabled
    }

    fun onBeforeChasMoving(e: BeforeChasMovingEvent) {
        val robot = e.robot
        if (!isEnabled(robot.info.sceneId)) return

        // This is null when the scene id is not positive or no road area covers the move, and then
        // the move is left alone.
        val road = hits(robot.robotId, robot.info.sceneId, robot.posx(), robot.posy(), e.dst.x, e.dst.y) ?: return
        onBeforeChasMoving_log(e, "road=${road}")

        try {
            // True means the lock status matches this robot, so the move continues uncancelled.
            if (toCheckRoadLockStatus(robot, road)) {
                onBeforeChasMoving_log(e, "locked=true")
                return
            }

            e.cancelled = true
            toWriteRoadRequestIntoRedis(robot, road)
            onBeforeChasMoving_log(e, "cancelled moving")
        } catch (ex: Throwable) {
            onBeforeChasMoving_log(e, "WARNING error=${ex.message}")
            // Any exception also cancels the move, so a failed check or write holds the robot
            // rather than letting it through.
            e.cancelled = true
        }
    }

    private fun onBeforeChasMoving_log(e: BeforeChasMovingEvent, msg: Any?) = log("onBeforeChasMoving dst=${e.dst}", e.robot.robotId, msg)

    fun toWriteRoadRequestIntoRedis(robot: SmartAgv2403, road: Rule82XianGongSharedRoads.SharedRoad) {
        val context = getSharedRoadContext(robot)
        val log = context.requestlogs.tail()
        if (log != null) {
            // Only the newest request log is compared, so a request for a different road is always
            // written, while the same road is skipped until that log expires.
            if (log.road == road.road && !log.expired()) {
                return
            }
        }

        val key = keyOfLockRequest(robot.robotId)
        val request = GsonLib.toJson(LockRequest(robot.robotId, road.road))
        // The request disappears from Redis after five seconds unless it is written again on a
        // later move.
        val duration = Duration.ofSeconds(5)

        val redis = redis()
        if (redis == null) {
            toWriteRoadRequestIntoRedis_log(robot, "WARNING redis is null")
            return
        }

        redis.opsForValue().set(key, request, duration)
        // The log is pushed only after a successful set, so when Redis is missing the next move
        // tries to write again.
        context.requestlogs.push(RequestLog(road.road))
    }

    private fun toWriteRoadRequestIntoRedis_log(robot: SmartAgv2403, msg: Any) = log("toWriteRoadRequestIntoRedis", robot.robotId, msg)

    fun keyOfLockRequest(robotid: Long) = "agv:shared-roads:request:$robotid"

    fun redis(): StringRedisTemplate? = ContextService.context?.getBean(StringRedisTemplate::class.java)

    fun getSharedRoadContext(robot: SmartAgv2403): SharedRoadContext {
        // The context key is built from the two simple class names, giving
        // "SharedRoadsService:SharedRoadContext".
        return robot.require("${this::class.java.simpleName}:${SharedRoadContext::class.java.simpleName}") { SharedRoadContext() }
    }

    fun toCheckRoadLockStatus(robot: SmartAgv2403, road: Rule82XianGongSharedRoads.SharedRoad): Boolean {
        val context = getSharedRoadContext(robot)
        val log = context.checklogs.tail()
        if (log != null) {
            // A check for the same road that has not expired is reused (StatusLog's default is one
            // second), which limits Redis reads while the robot keeps retrying.
            if (log.road == road.road && !log.expired()) return log.hits
        }

        val redis = redis()
        if (redis == null) {
            toCheckRoadLockStatus_log(road, robot, "WARNING redis is null")
            // A missing Redis counts as not locked, so the caller cancels the move.
            return false
        }

        // For example, road "R1" and robot 7 give "agv:shared-roads:status:R1:7".
        val key = keyOfLockStatus(road.road, robot.robotId)
        val locker = redis.opsForValue().get(key)
        val hitsflag = matches(road, locker, robot.robotId)
        toCheckRoadLockStatus_log(road, robot, "key=$key locker=$locker hits=$hitsflag")

        // Both true and false results are cached, so a refusal is also repeated until the log
        // expires.
        context.checklogs.push(StatusLog(road.road, hitsflag))

        return hitsflag
    }

    private fun toCheckRoadLockStatus_log(road: Rule82XianGongSharedRoads.SharedRoad, robot: SmartAgv2403, msg: Any?) = log("toCheckRoadLockStatus road=${road.road}", robot.robotId, msg)

    // The locker must contain the road's prefix; on unshared roads its trailing digits must also be this robot's id.
    fun matches(road: Rule82XianGongSharedRoads.SharedRoad, locker: String?, robotId: Long): Boolean {
        val prefix = road.prefix
        if (!prefix.isNullOrBlank()) {
            if (locker == null || !locker.contains(prefix)) {
                return false
            }
        }
        // With a blank prefix on a shared road, any locker value passes, including null.
        if (road.shared) return true
        // Locker "R1-AGV12" for robot 12 yields 12 and matches; a null locker yields -1.
        return takeTrailingDigitsAsInt(locker).toLong() == robotId
    }

    fun takeTrailingDigitsAsInt(str: String?): Int {
        if (str.isNullOrBlank()) return -1
        // For example, "x007" gives 7, and "abc" has no trailing digits so it returns -1.
        val digits = str.takeLastWhile { it.isDigit() }
        return if (digits.isNotEmpty()) digits.toInt() else -1
    }

    fun keyOfLockStatus(roadname: String?, robotId: Long): String {
        return "agv:shared-roads:status:$roadname:$robotId"
    }

    fun hits(robotid: Long, sceneid: Long, srcx: Double, srcy: Double, dstx: Double, dsty: Double): Rule82XianGongSharedRoads.SharedRoad? {
        if (sceneid <= 0) return null

        val rules = Rule82XianGongSharedRoads.cachelist.bysceneid(sceneid)
        // Items are searched in rule order, then item order, and the first area covering both
        // points wins.
        val road = rules.flatMap { it.items }.firstOrNull { it.area.covers(srcx, srcy, dstx, dsty) }
        if (road == null) {
            hits_log(sceneid, srcx, srcy, dstx, dsty, robotid, "no hit")
            return null
        }

        hits_log(sceneid, srcx, srcy, dstx, dsty, robotid, "hit=${road.road}")
        return road
    }

    private fun hits_log(sceneid: Long, srcx: Double, srcy: Double, dstx: Double, dsty: Double, robotid: Long, msg: Any?) =
        log("hits scene=$sceneid src=${DoubleExtension.format(srcx, 3)},${DoubleExtension.format(srcy, 3)} dst=${DoubleExtension.format(dstx, 3)},${DoubleExtension.format(dsty, 3)}", robotid, msg)

    private fun afterRunThen_100_toHookEvents_log(msg: Any) = log("toHookEvents", msg)
}
