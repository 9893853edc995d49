/*
 * Narrows the candidate tasks offered to a robot so that work spreads across business flags within
 * its scene. `filter` is the entry point: unless balancing is disabled for the scene, it goes to
 * `filterByRule97`, which uses a configured goal-group policy and otherwise falls back to
 * `filterByAutoBalance`. Both paths compare the candidates against the tasks that robots in the
 * same scene currently hold, as returned by `getBoundedTaskList`. Auto balance keeps the
 * candidates whose addition least raises the spread of per-flag counts. Rule 97 ranks the groups
 * by how far their current share sits from the expected share and returns the candidates of the
 * first ranked group that has any.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule53DisableTaskBalance
import com.galsatec.agvserver.server.staticrules.rules.rule97.BizGroup
import com.galsatec.agvserver.server.staticrules.rules.rule97.BoundedTask
import com.galsatec.agvserver.server.staticrules.rules.rule97.Rule97BalancePolicy
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format
import kotlin.math.abs

object TaskBalancer {
    fun log(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    /**
     * Builds one entry per robot in the scene that has a non-empty task; the second filter
     * re-checks the task value captured for each entry.
     */
    fun getBoundedTaskList(sceneid: Long): List<BoundedTask> {
        return RobotLsmService
            .filter { it.info.sceneId == sceneid && it.task().isnotempty() }
            .map { BoundedTask(it.robotId, it.task()) }
            .filter { it.task.isnotempty() }
    }


    fun filter(robot: SmartAgv2403, tl: List<TaskInfo>): List<TaskInfo> {
        // When balancing is disabled, the candidates pass through unchanged.
        if (Rule53DisableTaskBalance.disabled(robot.info.sceneId)) {
            return tl
        }

        // 看看在配规则没有
        return filterByRule97(robot, tl)
    }

    fun filterByAutoBalance(
        robot: SmartAgv2403,
        tasklist: List<TaskInfo>,
    ): List<TaskInfo> {
        fun log(msg: Any?) {
            logFilterByAutoBalance(robot, msg)
        }

        // Returning early here also keeps `first()` below from throwing on an empty list.
        if (tasklist.isEmpty()) {
            log("return tasklist.isEmpty")
            return listOf()
        }
        // The keys only label checkpoints; each value is the time elapsed since `since`, and the
        // map is logged once at the end.
        val costmap = sortedMapOf<Int, Long>()
        val since = Helpers.now()
        costmap[38] = Helpers.now() - since

        // The scene is taken from the first candidate. If no robot holds a task, there is nothing
        // to balance against.
        val busylist = getBoundedTaskList(tasklist.first().sceneId)
        if (busylist.isEmpty()) {
            return tasklist
        }
        costmap[45] = Helpers.now() - since

        val b0 = sumBalance(tasklist, busylist)
        costmap[94] = Helpers.now() - since


        // 每个任务加入后平衡度的变化，从小到大
        val tl = tasklist.map {
            it to newBalance(busylist, b0, robot, tasklist, it)
        }.sortedBy { it.second }
        val t0 = tl.first()
        // 比最小的还大那么点？
        val list = tl.filter { abs(it.second - t0.second) <= .0001 }.map { it.first }
        costmap[106] = Helpers.now() - since

        log("cost=" + costmap)
        return list
    }

    /**
     * Sums the absolute deviations of the per-flag counts from their mean. Candidate flags with no
     * busy task count as 0, so picking them lowers the total.
     */
    private fun sumBalance(tasklist: List<TaskInfo>, tl: List<BoundedTask>): Double {
        // biz -> count
        val map = LinkedHashMap<Int, Int>()
        for (it in tl) {
            map[it.task.bizflag] = map[it.task.bizflag]?.plus(1) ?: 1
        }
        // 可能是 0 个
        for (it in tasklist) {
            if (!map.containsKey(it.bizflag)) {
                map[it.bizflag] = 0
            }
        }
        val samples = map.values.map { it.toDouble() }
        // The sample list is empty only when both input lists are empty.
        if (samples.isEmpty()) {
            return .0
        }
        val agv = samples.average()
        var miss = .0
        for (number in samples) {
            miss += abs(number - agv)
        }
        return miss
    }

    private fun newBalance(busylist: List<BoundedTask>, b0: Double, robot: SmartAgv2403, tasklist: List<TaskInfo>, t: TaskInfo): Double {
        // Copies the list so the shared busy list is not changed between candidates.
        val it = busylist.toMutableList()
        it.add(BoundedTask(robot.robotId, t))
        val b1 = sumBalance(tasklist, it)
        return b1 - b0
    }

    private fun logFilterByAutoBalance(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "filterByAutoBalance", msg)
    }

    fun filterByRule97(robot: SmartAgv2403, tl: List<TaskInfo>): List<TaskInfo> {
        fun log(msg: Any?) {
            logFilterByRule97(robot, msg)
        }

        // 看看在配规则没有
        val rule = Rule97BalancePolicy.cachedlist.bysceneid(robot.info.sceneId).firstOrNull()
            ?: run {
                // 没有的话自动搞个平衡的
                log("none rule97, using auto balance")
                return filterByAutoBalance(robot, tl)
            }
        // A rule with no goal groups is handled the same way as having no rule at all.
        val gl = rule.getGoalGroups()
        if (gl.isEmpty()) {
            return filterByAutoBalance(robot, tl)
        }
        // 看看有几个在跑
        val scene = robot.scenemodel()
        val bl = getBoundedTaskList(scene.sceneid)

        // expected map
        val expectedMap = rule.getExpectedMap()
        log("expected=" + expectedMap)

        // 各组的规划结果，目标分 best to worst
        val sortedGroups = getBestGoalGroup(robot, bl, gl, expectedMap)

        // 没有组可供选择
        if (sortedGroups.isEmpty()) {
            log("return selectedGroups.isEmpty")
            return tl
        }

        log("groups=" + sortedGroups.map { it.key + ":" + it.weight.format(2) })

        // The first group in that order with a matching candidate wins. When nothing matches, the
        // full list is returned.
        for (g in sortedGroups) {
            val filteredList = tl.filter { g.bizlist.contains(it.bizflag) }
            if (filteredList.isNotEmpty()) {
                log("group=" + g.key)
                return filteredList
            }
        }
        log("none group matches")
        return tl
    }

    private fun logFilterByRule97(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "filterByRule97", msg)
    }

    /**
     * Counts busy tasks by the first group that lists their flag, then turns the counts into
     * shares. For example, 3 tasks in X and 1 in Y give X=0.75 and Y=0.25. Tasks in no group are
     * ignored, and groups with no tasks are absent.
     */
    fun getBalanceMap(tl: List<BoundedTask>, gl: List<BizGroup>): Map<String, Double> {
        val map = LinkedHashMap<String, Double>()
        for (bt in tl) {
            val g = gl.firstOrNull { it.bizlist.contains(bt.task.bizflag) }
            if (g != null) {
                inc(map, g.key)
            }
        }
        // 求百分比
        val sum = map.values.sum().takeIf { it > .0 } ?: 1.0
        for (it in map) {
            map[it.key] = it.value / sum
        }
        return map
    }

    fun inc(map: MutableMap<String, Double>, key: String) {
        val v = map[key]
        if (v == null) {
            map[key] = 1.0
        } else {
            // 可以使用 compute 但比较懒
            map[key] = v + 1.0
        }
    }

    /**
     * 实际差
     */
    data class MarkedGroup(
        val group: BizGroup,
        val mark: Double,
    )

    fun getBestGoalGroup(
        robot: SmartAgv2403,
        bl: List<BoundedTask>,
        gl: List<BizGroup>,
        expectedMap: Map<String, Double>
    ): List<BizGroup> {
        fun log(msg: Any?) {
            logGetBestGoalGroup(robot, msg)
        }

        // 各组的排列
        val currentMap = getBalanceMap(bl, gl)
        log("current=" + currentMap)
        /**
         * When no busy task belongs to any group, the groups keep their configured order.
         */
        if (currentMap.isEmpty()) {
            return gl
        }

        val markedGroupList = gl.map {
            // A group with no positive target gets a mark of 1.0 and so sorts after groups at or
            // below their target. Example: target 0.5 with current 0.25 gives −0.5; a group absent
            // from the current map gives −1.
            val b0 = expectedMap[it.key] ?: return@map MarkedGroup(it, 1.0)
            // 不设目标，则认为有余量
            if (b0 <= .0) {
                return@map MarkedGroup(it, 1.0)
            }
            val b1 = currentMap[it.key] ?: .0
            // 相对目标的偏差，负数表示低于目标
            val mark = (b1 - b0) / b0
            MarkedGroup(it, mark)
        }.sortedBy { it.mark }

        log("marks=" + markedGroupList.map { it.group.key + ":" + it.mark.format(3) })
        // 从小到大排序（-2.1, -1.1, -0.9, +0.3）
        val sortedGroups = markedGroupList.map { it.group }
        return sortedGroups
    }

    private fun logGetBestGoalGroup(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "getBestGoalGroup", msg)
    }
}
