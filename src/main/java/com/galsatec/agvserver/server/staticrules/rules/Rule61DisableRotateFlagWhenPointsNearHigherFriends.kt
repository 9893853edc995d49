/*
 * Implements rule61: before obstacles are collected for a robot, it disables rotation at turning
 * points that sit inside a configured zone and near a stopped robot with a smaller priority value.
 * register hooks the handler into the event bus once, at order 61.0. The handler reads the scene's
 * rule list, keeps the zones that contain the robot, gathers those stopped friends, and adds
 * matching point ids to the event's disabledrotates set. Turning points are cached per scene
 * handle for twelve hours, with at most 16 scenes kept.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * rule61 区域内的转向点靠近其他静止小车所在点时，禁止转向
 *
 */
class Rule61DisableRotateFlagWhenPointsNearHigherFriends : IHavingRuleinfo {

    class ZoneInfo {

        var name: String? = null

        var area = Rect2D.emptyRect2D //区域内的点才进行处理

        /**
         * Compared with PointHelper's point-to-point distance using a strict less-than, so a point
         * exactly at this distance stays turnable.
         */
        var radius = 2.0 //转向点与其他小车所在点的距离小于此值时禁止转向

    }

    var name: String? = "unnamed"

    //所有条目
    var items = arrayListOf<ZoneInfo>()


    companion object {

        // A turning point must be non-empty, have the plain point model code and have rotateFlag
        // set.
        private fun isTurningPoint(it: PointModel) = it.isNotEmpty()
                && it.modelcode == PointModelCode.point
                && it.rotateFlag

        val cachedlist = CachedRuleList("rule61", Rule61DisableRotateFlagWhenPointsNearHigherFriends::class.java)

        val register = object : Runnable {
            private val runflag = AtomicBoolean(false)

            override fun run() {
                // compareAndSet lets only the first call register the hook, so repeated or
                // concurrent run calls never hook the handler twice.
                if (!runflag.compareAndSet(false, true)) return
                EventBusService.hook(BeforeCollectingObstaclesEvent::class, 61.0, ::handleBeforeCollectingObstaclesEvent)
            }
        }

        fun log(robotid: Long, msg: Any?) {
            InfluxLogger.log(InfluxTable.robot, robotid, "rule61", "handle", msg)
        }

        fun handleBeforeCollectingObstaclesEvent(e: BeforeCollectingObstaclesEvent) {


            // Cancelled events, and events flagged goalblocking, get no extra disabled turns.
            if (e.cancelled || e.goalblocking) return

            val sceneinfo = e.robot.scenemodel()

            //查找规则配置
            val rl = cachedlist.bysceneid(sceneinfo.sceneid)
            if (rl.isEmpty()) return //地图没有配置，就不检查

            val p0 = e.robot.pos() ?: return //为空未放置到地图上，就不检查

            //被锁定的禁止转向点
            val ignoreset = mutableSetOf<Long>()

            // The robot's own point is exempted when it is a turning point, is not already
            // disabled, and collisionlocking reports true for a circle of the robot's minimum
            // radius at that point.
            if (p0.rotateFlag && !e.disabledrotates.contains(p0.pointId)) { //当前点是转向点且没有被禁用
                //当前有锁，添加到忽略列表
                if (e.robot.collisionlocking(e.robot.collisionmanager().createCircleShape(p0.x, p0.y, e.robot.info.minradius()))) {
                    ignoreset.add(p0.pointId)
                }
            }

            //当前小车所在的规则区域
            val rulelist = rl.flatMap { it.items }
                    .filter { it.area.covers(p0.x, p0.y) } //当前小车在特殊区域里面

            //检查是否有特殊区域规则
            if (rulelist.isEmpty()) return

            //优先级值小于当前小车且静止的小车所在点
            val friends = RobotLsmService.friendsof(e.robot.info.sceneId, e.robot.robotId)
                    .filter { it.priority() < e.robot.priority() && !it.ismoving() }
                    .mapNotNull { it.pos() }

            //需要禁止转向的点
            val addedset = mutableSetOf<Long>()

            // On a cache hit the stored list is returned. On a miss the scene's points are
            // filtered and stored under the scene handle, and later calls reuse that list until it
            // expires or is evicted.
            val turningpl = cachedTurningPoints.getIfPresent(sceneinfo.handle) ?: sceneinfo.pointMap.values
                    .filter { isTurningPoint(it) }.also {
                        cachedTurningPoints.put(sceneinfo.handle, it)
                    }

            rulelist.forEach { rule ->

                val pl = turningpl.filter {
                    rule.area.covers(it.x, it.y) //位于特殊区域
                            && !ignoreset.contains(it.pointId) //不在屏蔽名单内
                }


                //当前区域内的其他小车所在点
                val fl = friends.filter { rule.area.covers(it.x, it.y) }

                for (pt in pl) {

                    // The id check skips a turning point that is itself a friend's point. For
                    // example, with radius 2.0, a point 1.5 away from a stopped friend is
                    // disabled, while one 2.5 away is not.
                    if (fl.any { pt.pointId != it.pointId && PointHelper.getPoint2PointDistance(pt, it) < rule.radius }) {
                        addedset.add(pt.pointId)
                    }
                }

            }

            //发生了添加
            if (addedset.isNotEmpty()) {
                // The ids are sorted only for the log message; the disabled set is added to the
                // event after logging.
                logEvent(e, "disable turning: ${addedset.sorted()}")
                e.disabledrotates.addAll(addedset)
            }


        }

        private fun logEvent(e: BeforeCollectingObstaclesEvent, msg: Any?) {

            log(e.robot.robotId, msg)

        }

        private val cachedTurningPoints = CacheBuilder.newBuilder()
                .expireAfterWrite(12, TimeUnit.HOURS)
                .maximumSize(16).build<Long, List<PointModel>>()



    }

    override var ruleinfo: MapRules? = null

}
