/*
 * Disables points where a robot has failed repeatedly while standing inside a configured area.
 * addFailedLog pushes each failure into a per-robot queue in the shared gFailedLogs cache, and
 * register must run for the handler to be hooked on BeforeCollectingObstaclesEvent. On each event
 * the handler keeps the rule items whose area covers the robot, counts recent failures per point
 * against each item's seconds and hits, and adds the offending point ids to the event's
 * disabledpoints.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@Deprecated(message = "逻辑不严谨 在作业区也有可能长时间等待 因此尚未启用")
class Rule63DisablePointAfterSeconds: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = "超时禁用点位"
    var items = emptyList<RuleItem>()

    data class RuleItem(
        var name: String? = null,
        var area: Rect2D = Rect2D.emptyRect2D,
        var seconds: Int = 5,
        var hits: Int = 10,
    )

    data class FailedLog(
        val robotid: Long,
        val pointid: Long,
        val time: Long = Helpers.now(),
    )

    companion object {

        // Guava counts only put as a write here, so pushes into an existing queue do not extend
        // its life; a robot's queue is dropped an hour after it was created.
        val gFailedLogs = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build<Long, SizeLimitedQueue<FailedLog>>()

        fun addFailedLog(robotid: Long, pointid: Long) {
            val log = FailedLog(robotid, pointid)
            val queue = gFailedLogs.getIfPresent(robotid)
            if (queue == null) {
                // Each robot gets its own queue with capacity 256.
                val newQueue = SizeLimitedQueue<FailedLog>(256)
                newQueue.push(log)
                gFailedLogs.put(robotid, newQueue)
            } else {
                queue.push(log)
            }
        }


        val cachedlist = CachedRuleList("rule63", Rule63DisablePointAfterSeconds::class.java)
        val register = object : Runnable {
            private val runflag = AtomicBoolean()
            override fun run() {
                // Only the first call wins the flag and hooks the handler; later calls return at
                // once, so the hook is never added twice.
                if (!runflag.compareAndSet(false, true))
                    return
                EventBusService.hook(BeforeCollectingObstaclesEvent::class, 63.0, Companion::handleBeforeCollectingObstaclesEvent)
            }
        }

        fun log(robotid:Long, msg:Any?){
            InfluxLogger.log(InfluxTable.robot, robotid,  "rule63", "handle", msg)
        }

        fun handleBeforeCollectingObstaclesEvent(e: BeforeCollectingObstaclesEvent) {
            // step1 获取当前机器人的失败记录
            val logs = gFailedLogs.getIfPresent(e.robot.robotId)?.all()
            // Robots with no recorded failures, or whose queue has expired, are skipped before any
            // rule lookup.
            if (logs.isNullOrEmpty())
                return
            val x = e.robot.posx()
            val y = e.robot.posy()
            val robotid = e.robot.info.robotId
            val sceneid = e.robot.info.sceneId
            // step 2 获取当前点位的规则配置
            val rl = cachedlist.bysceneid(sceneid)
                .flatMap { it.items }
                .filter { it.area.covers(x, y) }
            if (rl.isEmpty())
                return
            // step 3 检查规则配置 并 判断是否要取消停靠
            val pl = logs
                .map { it.pointid }
                .distinct()
                .filter {
                    // Each distinct failed point is checked once against all the matching items.
                    tooManyHits(rl, robotid, it)
                }
            if (pl.isNotEmpty()) {
                log(e.robot.robotId, "disabled points: $pl")
                e.disabledpoints.addAll(pl)
            }
        }

        /**
         * 判断规则是允许或禁止
         */
        private fun tooManyHits(rl: List<RuleItem>, robotid:Long, pointid: Long):Boolean {
            // 判断日志是否已经到达了上限, 如果是就禁用, 否则不禁用
            for (rule in rl) {
                // Start of the window in milliseconds: with seconds 5 and now 100000, since is
                // 95000, so a failure logged at 95000 still counts.
                val since = Helpers.now() - TimeUnit.SECONDS.toMillis(rule.seconds.toLong())
                val size = gFailedLogs.getIfPresent(robotid)
                    ?.filter {
                        it.pointid == pointid && it.time >= since
                    }?.size ?: 0

                // The first item that is reached is enough: with hits 10, ten failures at this
                // point inside that item's window disable the point, whatever the other items say.
                if (size >= rule.hits) {
                    return true
                }
            }

            return false
        }
    }
}
