/*
 * Answers shelf questions from per-scene rule settings: whether a robot stands in a configured
 * shelf area, whether a bill's business type counts as inbound or adjustment for a shelf, whether
 * taking or putting goes first, and how candidate bills are ordered. Each query reads the scene's
 * rules from the shared cache, flattens their shelf lists and matches shelf names by keyword. No
 * call order is needed, and the cached rule objects are the only shared state.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.magic.StringHelper
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/**
 * 离开亮灯货架前等待几秒.
 */
class Rule39WaitToMergeLaterBills : IHavingRuleinfo {
    companion object {
        /**
         * Shared cache that every companion query reads, keyed by scene id through bysceneid.
         */
        val cachedlist = CachedRuleList("rule39", Rule39WaitToMergeLaterBills::class.java)
        /**
         * True when any shelf entry of any rule in the scene matches the shelf key and has
         * clearcheck set; an empty rule list gives false.
         */
        fun clearcheck(sceneid: Long, shelfkey: String?): Boolean {
            return cachedlist.bysceneid(sceneid)
                .flatMap { it.shelflist }
                .any { isShelfMatches(it.key, shelfkey) && it.clearcheck }
        }
        fun atIOArea(robot: SmartAgv2403): Boolean {
            return atIOArea(robot.info.sceneId, robot.posx(), robot.posy())
        }

        /**
         * Returns the key of the first configured shelf whose area covers the robot's position, in
         * rule order and then shelf order, or null when none covers it.
         */
        fun getIOShelf(robot: SmartAgv2403): String? {
            val pposx = robot.posx()
            val pposy = robot.posy()
            cachedlist.bysceneid(robot.info.sceneId).flatMap { it.shelflist }
                .firstOrNull { it.area.covers(pposx, pposy) }
                ?.let { return it.key }
            return null
        }

        /** 判断新订单是否为该货架需拦截的搬入订单 */
        fun isInboundBill(sceneid: Long, shelfname: String?, curbiz: Int, newbiz: Int): Boolean {
            for (rule in cachedlist.bysceneid(sceneid)) {
                for (shelf in rule.shelflist) {
                    // An empty currentbizlist accepts any current business type, so only the new
                    // bill's type must appear in inboundbizlist.
                    if (isShelfMatches(shelfname, shelf.key) &&
                        (shelf.currentbizlist.isEmpty() || shelf.currentbizlist.contains(curbiz)) &&
                        shelf.inboundbizlist.contains(newbiz)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /** 判断是否为货架配置的调整订单 */
        fun isAdjustBill(sceneid: Long, shelfkey: String?, bizflag: Int): Boolean {
            for (rule in cachedlist.bysceneid(sceneid)) {
                for (shelf in rule.shelflist) {
                    // Unlike isInboundBill, this does not check the current business type: any
                    // matching shelf listing bizflag is enough.
                    if (isShelfMatches(shelf.key, shelfkey) &&
                        shelf.adjustbizlist.contains(bizflag)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /** 判断是否在配置的货位区域 */
        fun atIOArea(sceneid: Long, x: Double, y: Double): Boolean {
            // Delegates to each rule's hit, so a position counts if any shelf area of any rule in
            // the scene covers it.
            return cachedlist.bysceneid(sceneid).any { it.hit(x, y) }
        }

        /** 箱子的起点和终点都在配置的互助货架 */
        fun isAdjustingBox(robot: SmartAgv2403, box: IOSwapBox): Boolean {
            // The shelf key is passed to isIOShelf, so a comma-separated key can match the source
            // and destination through different tokens.
            cachedlist.bysceneid(robot.info.sceneId).forEach { rule39 ->
                rule39.shelflist.forEach { shelf ->
                    if (isIOShelf(box.srcshelfname, shelf.key) &&
                        isIOShelf(box.dstshelfname, shelf.key)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /** 货架是互助出入库货架 */
        fun isIOShelf(shelfname: String?, shelfkey: String = "LD"): Boolean {
            if (shelfname.isNullOrBlank()) {
                return false
            }

            // Example: "LD, ,HZ" gives tokens LD and HZ, because blank pieces are dropped; a name
            // such as "a-ld-03" then matches LD regardless of case.
            val shelfkeys = shelfkey.split(',').map { it.trim() }.filter { it.isNotBlank() }
            shelfkeys.forEach {
                if (shelfname.contains(it, true) || StringHelper.matches(shelfname, it)) {
                    return true
                }
            }

            return false
        }

        /**
         * Blank keys return false before the cache is read; otherwise any matching shelf with
         * takingfirst set gives true.
         */
        fun isTakingFirst(sceneid: Long, shelfkey: String?): Boolean {
            if (shelfkey.isNullOrBlank()) {
                return false
            }
            return cachedlist.bysceneid(sceneid)
                .flatMap { it.shelflist }
                .any { isShelfMatches(it.key, shelfkey) && it.takingfirst }
        }

        /**
         * Same lookup as isTakingFirst but tests puttingfirst, which defaults to true on new shelf
         * entries.
         */
        fun isPuttingFirst(sceneid: Long, shelfkey: String?): Boolean {
            if (shelfkey.isNullOrBlank()) {
                return false
            }
            return cachedlist.bysceneid(sceneid)
                .flatMap { it.shelflist }
                .any { isShelfMatches(it.key, shelfkey) && it.puttingfirst }
        }

        /**
         * Matching is symmetric and case-insensitive by containment: key "LD" and shelfkey
         * "ld01-2" match because the second contains the first.
         */
        fun isShelfMatches(key: String?, shelfkey: String?): Boolean {
            if (key.isNullOrBlank()) {
                return false
            }
            if (shelfkey.isNullOrBlank()) {
                return false
            }
            // This exact comparison is case-sensitive; the contains checks below catch case-only
            // differences.
            if (key == shelfkey) {
                return true
            }
            if (key.contains(shelfkey, true)) {
                return true
            }
            if (shelfkey.contains(key, true)) {
                return true
            }
            return false
        }

        /**
         * Builds a sample rule with three shelf areas and prints it as JSON, showing the shape a
         * stored rule takes.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val rule = Rule39WaitToMergeLaterBills()
            rule.seconds = 10
            rule.shelflist = listOf(
                ShelfInfo("LD01", Rect2D().also {
                    it.x0 = 99.9
                    it.x1 = 100.1
                    it.y0 = 122.84700000000001
                    it.y1 = 124.637
                }),
                ShelfInfo("LD02", Rect2D().also {
                    it.x0 = 101.221
                    it.x1 = 103.011
                    it.y0 = 120.58500000000001
                    it.y1 = 120.785
                }),
                ShelfInfo("LD03", Rect2D().also {
                    it.x0 = 140.75
                    it.x1 = 140.95
                    it.y0 = 121.617
                    it.y1 = 122.877
                }),
            )
            val s3 = GsonLib.toJson(rule)
            println(s3)
        }
    }

    override var ruleinfo: MapRules? = null
    var name: String? = "离开亮灯货架前等几秒"
    var seconds = 6 // 等6秒

    /**
     * Empty by default, in which case hit and every companion query find nothing for this rule.
     */
    var shelflist: List<ShelfInfo> = listOf()

    fun hit(x: Double, y: Double): Boolean {
        return shelflist.any { it.area.covers(x, y) }
    }

    /**
     * One configured shelf: a name keyword, the area a robot must be inside, and the business-type
     * lists and flags read by the companion queries.
     */
    data class ShelfInfo(
        /** 货架名关键字 */
        var key: String = "LD",
        var area: Rect2D = Rect2D.emptyRect2D,
        var clearcheck: Boolean = false,
        /** 优先取货*/
        var takingfirst: Boolean = false,
        /** 优先放货*/
        var puttingfirst: Boolean = true,

        /** 调整订单的业务类型 */
        var adjustbizlist: List<Int> = arrayListOf(),
        /** 需拦截的搬入订单业务类型 */
        var inboundbizlist: List<Int> = arrayListOf(),

        /**为空表示任意其他订单. */
        var currentbizlist: List<Int> = arrayListOf(),

        /** 按首个箱子起点到当前位置的距离排序*/
        var sortByPointId: Boolean = false,
    ) {
        fun getBillComparator(scene: SceneModel, pos: PointModel): Comparator<TaskInfo> {
            // Copied into a local so the returned comparator keeps the setting in force when it
            // was built.
            var sortByPointId = this.sortByPointId
            // Orders by distance from pos to the source point of the task's first box, then by
            // priority, then by taskId, all ascending.
            return compareBy<TaskInfo> { task ->
                if (sortByPointId) {
                    // The box list is fetched on every key evaluation, so a sort calls the service
                    // repeatedly for each task.
                    val bl = TaskInfoService.getBoxList(task.taskId)
                    if (bl.isNotEmpty()) {
                        val pt = scene.pointOf(bl.first().srcpointid)
                        // Example: a task with no boxes or an unknown point gets 999.0, so a task
                        // whose first box is 3.0 away sorts ahead of it.
                        if (pt != null) PointHelper.getManhattanDistance(pos, pt) else 999.0
                    } else {
                        999.0
                    }

                } else {
                    // With sorting off every task gets 0.0, leaving priority and then taskId to
                    // decide the order.
                    0.0
                }
            }.thenBy { task -> task.priority }.thenBy { task -> task.taskId }
        }
    }
}
