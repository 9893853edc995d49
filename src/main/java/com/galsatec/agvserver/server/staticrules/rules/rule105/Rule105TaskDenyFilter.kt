/*
 * Decides whether a robot may take a task, and holds the per-scene rule lists that the service
 * reads through cachedlist. A RuleItem first narrows by task model code, business flag and robot
 * position. Only when every filter that is set matches does it deny, and only if the robot's id or
 * model name is listed. An item whose two deny lists are both empty never denies anything.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule105

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

/**
 * 任务地点过滤
 *
 * 设计说明：
 * 按场景配置过滤项, 定义哪些任务在小车处于哪些位置时, 不可以由哪些小车(或型号)执行
 *
 * 过滤效果：
 * - 在派单前(BeforeFilteringTaskList1Event事件)移除被禁止的任务
 * - 在检查可分配时(BeforeCheckingAssignableEvent事件)将被禁止的任务标记为不可分配
 */
class Rule105TaskDenyFilter : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    /**
     * 过滤规则项
     */
    data class RuleItem(
            /** 适用的任务模型编码, 为空时不限 */
            var taskTypes: List<String> = listOf(),

            /** 任务的业务标记, 为空时不限 */
            var bizflag: List<Int> = listOf(),

            /** 小车所在位置: 矩形区域描述, 为空时不限 */
            var position: Rect2D = Rect2D.emptyRect2D,

            /** 禁用小车: 机器人编号列表 */
            var denyVehicleList: List<Long> = listOf(),

            /** 禁用小车型号: 型号名称列表(忽略大小写) */
            var denyVehicleTypes: List<String> = listOf(),
    ) {
        /**
         * 判断当前任务在此过滤项是否应该被禁用
         */
        fun deny(robot: SmartAgv2403, task: TaskInfo): Boolean {
            // Checks run in order, and any filter that fails returns false at once, so the deny
            // lists are only looked at for matching tasks. For example, with taskTypes ["A"] and
            // denyVehicleList [7], robot 7 given a task with model code "a" is denied, while robot
            // 8 is not.
            val vi = robot.info
            val (x, y) = robot.posx() to robot.posy()

            // 1. 检查任务类型
            taskTypes.takeIf { it.isNotEmpty() }?.also { patterns ->
                if (patterns.none { t -> t.equals(task.modelCode, ignoreCase = true) })
                    // Because it sits inside the inline also lambda, this return leaves deny
                    // itself, not just the lambda.
                    return false //任务类型不匹配，不过滤
            }

            // 2. 检查业务标记
            bizflag.takeIf { it.isNotEmpty() }?.also { patterns ->
                if (!patterns.contains(task.bizflag))
                    return false //业务标记不匹配，不过滤
            }

            // 3. 检查位置
            if (!position.isEmpty() && !position.covers(x, y)) return false

            // 4. 检查禁用的小车列表
            if (denyVehicleList.isNotEmpty() && denyVehicleList.contains(vi.robotId)) return true

            // 5. 检查禁用的小车型号
            denyVehicleTypes.takeIf { it.isNotEmpty() }?.also { blcaklist ->
                if (blcaklist.any { b -> b.equals(vi.modelName, ignoreCase = true) }) return true
            }

            // 全部未匹配，不过滤
            return false
        }
    }

    /**
     * 过滤规则项列表
     */
    var items: List<RuleItem> = listOf()

    /**
     * Shared lookup that the service queries by the robot's scene id; the items of every config it
     * returns are evaluated.
     */
    companion object {
        /**
         * rule105会根据场景id来配置过滤规则
         */
        val cachedlist = CachedRuleList("rule105", Rule105TaskDenyFilter::class.java)
    }
}
