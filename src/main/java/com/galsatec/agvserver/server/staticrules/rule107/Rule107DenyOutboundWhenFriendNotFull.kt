/*
 * Decides whether a robot should be kept from accepting an outbound task because a nearby friend
 * robot on the same business flags still has room. shouldDenyOutbound checks, in order, the task's
 * flag, the robot's own outbound load and its position. It then narrows the friends from
 * RobotLsmService by flag and area and looks for one that is online, error-free, on an ioswap task
 * and could still take the load. Finding one raises a live alert and returns true; every other
 * path returns false.
 */
package com.galsatec.agvserver.server.staticrules.rule107

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rules.Rect2D

class Rule107DenyOutboundWhenFriendNotFull : IHavingRuleinfo {
    companion object {
        val cachelist = CachedRuleList("rule107", Rule107DenyOutboundWhenFriendNotFull::class.java)
    }

    override var ruleinfo: MapRules? = null

    var name: String? = "unnamed"

    var myAreaList: List<Rect2D> = listOf()

    var friendAreaList: List<Rect2D> = listOf()

    /**
     * Business flags this rule covers; when empty, shouldDenyOutbound returns false at once.
     */
    var bizlist: List<Int> = listOf()


    fun shouldDenyOutbound(robot:SmartAgv2403, taskList: List<TaskInfo>, task: TaskInfo): Boolean {

        if (bizlist.isEmpty()) return false
        if (!bizlist.contains(task.bizflag)) return false


        val outboundTasks = taskList.filter { bizlist.contains(it.bizflag) }
        // Sums boxcount over every matching task in the list, not just this one; with 2 and 3
        // boxes and maxLayer 4, the total 5 exceeds capacity, so the robot is not denied.
        val outboundBoxCount = outboundTasks.fold(0) { acc, t -> acc + t.boxcount }
        if (outboundBoxCount > robot.info.maxLayer) return false

        val x = robot.posx()
        val y = robot.posy()
        //在本车区域内
        if (myAreaList.isNotEmpty()) {
            val inarea = myAreaList.any { it.covers(x, y) }
            if (!inarea) return false
        }

        //周边友车未满载
        var fl = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId).filter {
            bizlist.contains(it.task().bizflag)
        }
        if (fl.isEmpty()) return false

        if (friendAreaList.isNotEmpty()) {
            fl = fl.filter { friend ->
                val fx = friend.posx()
                val fy = friend.posy()
                friendAreaList.any { it.covers(fx, fy) }
            }
            if (fl.isEmpty()) return false
        }

        // find takes the first qualifying friend, and the pair makes unfullFriend non-null
        // whenever hasIsFull is true, which the later !! relies on.
        val (hasIsFull, unfullFriend) = fl.find {
            if (it.isOffline()) false
            else if (it.robotstate().error()) false
            else if (it.task().modelCode != TaskModelCode.ioswap.code) false
            else {
                val bl = IOSwapOrderExecutor.getBoxList(it)
                // With 3 boxes aboard, 2 outbound and maxLayer 6, 5 is at most 6, so this friend
                // still has room.
                bl.size + outboundBoxCount <= it.info.maxLayer
            }
        }.let {
            (it != null) to it
        }

        if (hasIsFull) {
            EventBusService.raise(
                LiveAlertMsg(
                    javaClass.simpleName,
                    103, "${robot.robotId}号车 ${unfullFriend!!.robotId}号友车尚未满载 暂不接出库运单",
                    robot.robotId,
                    robot.info.sceneId
                )
            )
            return true
        }
        return false
    }



}
