/*
 * Decides whether a task may still be bound while the stacks already hold goods. allow runs its
 * checks in a fixed order and returns false at the first one that fails, so a disabled rule
 * rejects every task. An empty allow list puts no limit on tasks. Rule instances are held in
 * cachedlist under the key rule78.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 货架非空时，仍然允许绑定新任务
 * `request:{"focus":[],"ruletype":78,"sceneid":1,"ruleinfo":{"enabled":true,"should_check_boxcount":false,"allow_bill_models":["ioswap"],"allow_bill_bizlist":[1,2]}}`
 */
class Rule78AllowBindingBillsWhenStackNotEmpty : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null

    var enabled: Boolean = false

    var should_check_boxcount: Boolean = true

    var allow_bill_models: List<String> = emptyList()

    var allow_bill_bizlist: List<Int> = emptyList()

    fun allow(task: TaskInfo, stacks: List<String>): Boolean {
        if (!enabled) {
            return false
        }
        // 空闲货位数需不少于待取箱数
        if (should_check_boxcount && task.modelCode == TaskModelCode.ioswap.code) {
            // The service is queried only for ioswap tasks, and only when the box count check is
            // on.
            val takeCount = IOSwapDataService.instance().loadboxlist(task.taskId).count { it.statusflag == IOBoxStatus.todo.code }
            if (stacks.count { it.isEmpty() } < takeCount) {
                return false
            }
        }
        if (allow_bill_models.isNotEmpty() && !allow_bill_models.any { it.equals(task.modelCode, true) }) {
            return false
        }
        if (allow_bill_bizlist.isNotEmpty() && !allow_bill_bizlist.contains(task.bizflag)) {
            return false
        }
        return true
    }

    companion object {
        val cachedlist = CachedRuleList<Rule78AllowBindingBillsWhenStackNotEmpty>("rule78", Rule78AllowBindingBillsWhenStackNotEmpty::class.java)
    }
}
