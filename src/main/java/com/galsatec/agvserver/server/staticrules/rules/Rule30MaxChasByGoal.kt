/*
 * Describes rule 30, whose items cap how many robots may run tasks bound for given goals or
 * business types. An item matches a non-empty task if the task's bizflag is in bizlist. Failing
 * that, it matches if any of the task's comma-separated goals equals one of the item's goals,
 * ignoring case. countRunningRobots applies matches to the robots held by RobotLsmService within
 * one scene and returns how many pass, a number that can be set against max. The companion
 * registers the "rule30" cache and a main that prints sample JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import java.util.Locale

/**
 * 规则30 按目标达到的最大小车数量
 *
 */
class Rule30MaxChasByGoal : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    //子项目
    var items: ArrayList<RuleItem> = ArrayList()

    class RuleItem {
        //目标,多个用逗号隔开
        var goal: String? = null

        //业务类型
        var bizlist: List<Int> = emptyList()

        //允许进入的小车最大数量
        var max: Int = 1

        // Built from goal on first use and reused afterwards. Volatile lets a set stored by one
        // thread be seen by others. A null goal yields an empty set.
        @Volatile
        private var _goalset:Set<String>? =null
        private fun goalset():Set<String> {
            return _goalset ?: goal?.split(',')?.map { it.lowercase(Locale.ROOT) }?.toSet().orEmpty()
                .apply { _goalset = this }
        }

        fun matches(task: TaskInfo): Boolean {
            if (task.isempty()) {
                return false
            }
            // A listed business type wins before goals are checked, so such a task counts even
            // with no goal in common.
            if (bizlist.contains(task.bizflag)) {
                return true
            }
            val goalset = goalset()
            // An item without goals can match only through bizlist.
            if (goalset.isEmpty()) return false

            // With task goals "ld02,X" and item goal "LD02", the task gives ["ld02","x"], which
            // shares "ld02", so the result is true. Null task goals give false.
            val taskgoalset = task.goals?.split(',')?.map { it -> it.lowercase(Locale.ROOT) }
            if (taskgoalset != null) {
                return taskgoalset.any {
                    goalset.contains(it)
                }
            }
            return false

        }

        // Recomputed on every call from the current robots, keeping only those in the given scene
        // whose task matches this item.
        fun countRunningRobots(sceneid: Long): Int {
            val list = RobotLsmService.filter { it: SmartAgv2403 ->
                if (it.info.sceneId == sceneid && matches(it.task())) {
                    return@filter true
                }
                return@filter false
            }
            return list.size
        }
    }

    companion object {
        val cachedlist = CachedRuleList("rule30", Rule30MaxChasByGoal::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule30MaxChasByGoal()
            val item = RuleItem()
            item.goal = "LD02"
            item.max = 1
            rule.items.add(item)

            val item2 = RuleItem()
            item2.goal = "LD01"
            item2.max = 1
            rule.items.add(item2)


            println(GsonLib.toJson(rule))

        }
    }
}
