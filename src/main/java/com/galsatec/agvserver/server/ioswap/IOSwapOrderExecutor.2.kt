package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.alertcenter.planning.AgvPoseInvalidHelper
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterMergedNewBoxesEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeCalculateTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryAdjustBillsEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapQueryVirtualCellEvent
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills

/**
 * Selects and sets the robot's ioswap working target from its box list, in fixed priority order:
 * LD adjust, inside adjust, virtual-cell wait, inside taking, next in/out action, inside putting,
 * then an empty target.
 */
object IOSwapOrderExecutor : Runnable {

    fun toAppendNewBoxList(robot: SmartAgv2403, newboxlist: List<IOSwapBox>) {
        val taskid = robot.taskid()
        val oldBoxList = getBoxList(robot)

        val oldset = oldBoxList.map { it.boxid() }.toSet()
        // New items are numbered after the smallest existing itemno, not the largest, so appended
        // numbers can equal those already in the list; with no old boxes the base is 0.
        val itemno = oldBoxList.minOfOrNull { it.itemno } ?: 0

        val bl = oldBoxList.toMutableList()
        // Boxes already in the list (same boxid) are dropped, and the rest keep their relative
        // itemno order before renumbering.
        val nl = newboxlist.filter { oldset.contains(it.boxid())==false }.sortedBy { it.itemno }
        if( nl.isEmpty() ) {
            toAppendNewBoxList_log(robot, "WARNING: nl.isEmpty")
            return
        }

        // Example: base 4 and three new boxes give itemno 5, 6, 7; the incoming itemno is
        // overwritten.
        nl.forEachIndexed { i, box -> box.itemno = itemno + i + 1 }
        nl.forEach { it.taskid = taskid }
        bl.addAll(nl)

        setBoxList(robot, bl)
        toAppendNewBoxList_log(robot, "all=${bl.map{it.boxid()}}")

        // Listeners receive only the newly added boxes, not the merged list.
        EventBusService.raise(AfterMergedNewBoxesEvent(robot, nl))
    }

    /**
     * Per-robot bill set kept under a robot-scoped key; it is emptied whenever the robot's taskid
     * differs from the stored one, so entries never carry over to a new task.
     */
    private fun getBlackInboundBills(robot: SmartAgv2403): UnmergableBills {
        val unmergable = robot.require("${javaClass.simpleName}.blackinbound"){
            UnmergableBills(robot.taskid())
        }
        if( unmergable.taskid != robot.taskid() ) {
            unmergable.taskid = robot.taskid()
            unmergable.bills.clear()
        }
        return unmergable
    }

    private fun getBlackOutboundBills(robot: SmartAgv2403): UnmergableBills {
        val unmergable = robot.require("${javaClass.simpleName}.blackoutbound"){
            UnmergableBills(robot.taskid())
        }
        if( unmergable.taskid != robot.taskid() ) {
            unmergable.taskid = robot.taskid()
            unmergable.bills.clear()
        }
        return unmergable
    }

    /**
     * True only while the lift reports doing and the last chassis command is a take or release; a
     * lift doing anything else does not count.
     */
    fun isTakingOrPuttingBox(robot: SmartAgv2403): Boolean {
        val st = robot.robotstate()
        if( st.liftStateFlag != LiftStateFlag.doing.code ) {
            return false
        }

        val cmd = robot.lastchascmd()?.cmd
        if( cmd == null ) {
            return false
        }

        if( cmd is TakeBoxCmd ) {
            return true
        }
        if( cmd is ReleaseBoxCmd ) {
            return true
        }
        return false
    }

    fun afterdispatchthen_900_trySelectTarget(robot: SmartAgv2403) {
        // 不是自己的任务不处理
        if( robot.notreadyforchas(TaskModelCode.ioswap) ) {
            return
        }

        // 正在取下货时推迟选择目标
        if( isTakingOrPuttingBox(robot) ) {
            return
        }

        doSelectTarget(robot)
    }

    fun doSelectTarget(robot: SmartAgv2403) {
        val scene = robot.scenemodel()
        // While moving, the next passing point is used instead of the current pose, so the choice
        // is made for where the robot will be.
        val pos = if( robot.ismoving() ) robot.nextPassingPoint() else robot.pos()
        if( !AgvPoseInvalidHelper.isValid(pos) ) {
            doSelectTarget_log(robot, "return pos null")
            return
        }

        // Read before any step so every branch can compare against the target chosen on the
        // previous pass.
        val lastaction = getWorkingTarget(robot)

        // 0.0 在出入库区域时，先让监听者检查是否有需要调整的单据
        if (Rule39WaitToMergeLaterBills.atIOArea(robot)) {
            val e = IOSwapQueryAdjustBillsEvent(robot)
            raise("beforeQueryAdjustBills", e)
            if (e.hit) {
                doSelectTarget_log(robot, "return 0.0 IOSwapQueryAdjustBillsEvent.hit")
                return
            }
        }

        val boxlist = getBoxList(robot)
        if( boxlist.isEmpty() ) {
            doSelectTarget_log(robot, "return boxlist.isEmpty")
            return
        }

        val evt = IOSwapBeforeCalculateTargetEvent(robot, boxlist)
        EventBusService.raise(evt)

        // A cancelled pre-calculation clears the current target rather than keeping it.
        if( evt.cancelled ) {
            clearWorkingTarget(robot)
            doSelectTarget_log(robot, "return IOSwapBeforeCalculateTargetEvent.cancelled")
            return
        }

        // 0.1 最近的LD调整动作
        val ldAdjustAction = nearestLDAdjustAction(robot, scene, pos, boxlist)
        if( ldAdjustAction != null ) {
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, ldAdjustAction)
            raise("beforeSelectTarget", evt1)

            // Every branch below follows the same pattern: a cancelled select event clears the
            // target, and an unchanged opflag plus boxid returns without resetting, so
            // setWorkingTarget runs only when the target actually changes.
            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-0.1 ${ldAdjustAction.opflag} box=${ldAdjustAction.box.boxid()}")
                return
            }

            if( lastaction?.opflag == ldAdjustAction.opflag && lastaction.box?.boxid() == ldAdjustAction.box?.boxid() ) {
                doSelectTarget_log(robot, "return 0.1: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "0.1 ${ldAdjustAction.opflag} box=${ldAdjustAction.box?.boxid()} src=${ldAdjustAction.box?.srcshelfid} dst=${ldAdjustAction.box?.dstshelfid}")
            setWorkingTarget(robot, ldAdjustAction)
            return
        }

        // 0.2 第一个内部调整动作
        val insideAdjustAction = firstInsideAdjustAction(robot, scene, pos, boxlist)
        if( insideAdjustAction != null ) {
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, insideAdjustAction)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-0.2 ${insideAdjustAction.opflag} box=${insideAdjustAction.box.boxid()}")
                return
            }

            if( lastaction?.opflag == insideAdjustAction.opflag && lastaction.box?.boxid() == insideAdjustAction.box?.boxid() ) {
                doSelectTarget_log(robot, "return 0.2: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "0.2 ${insideAdjustAction.opflag} box=${insideAdjustAction.box?.boxid()} src=${insideAdjustAction.box?.srcshelfid} dst=${insideAdjustAction.box?.dstshelfid}")
            setWorkingTarget(robot, insideAdjustAction)
            return
        }

        // While boxes bound for virtual shelves have been taken in the IO area, selection stops
        // here and the actual cell is queried at most once every 3000 ms; later steps wait until
        // the callback resolves the cells.
        val interval_millis_to_confirm_virtual_cell = 3000L
        if( Rule39WaitToMergeLaterBills.atIOArea(robot) ) {
            // 目标为虚拟货位且已取走的箱子，定时查询其实际货位
            val vl = boxlist.filter{ isVirtualShelf(scene, it.dstshelfid) && hastaken(robot, it) }
            if( vl.isNotEmpty() ) {
                interval(robot, "IOSwapQueryVirtualCellEvent.raise", interval_millis_to_confirm_virtual_cell){
                    // The result arrives through the callback, possibly after this method has
                    // returned.
                    EventBusService.raise(IOSwapQueryVirtualCellEvent(robot, robot.task(), vl){ mapItemid2Cell ->
                        onVirtualCellsQueried(robot, mapItemid2Cell)
                    })
                }

                doSelectTarget_log(robot, "return 0.2 virtual shelf ${vl.map{it.boxid()}}")
                return
            }
        }

        // 1. 内部取货
        val insidetakingbox = nearestInsideTakingBox(robot, scene, pos, boxlist)
        if( insidetakingbox != null ) {
            val action = IOSwapAction(insidetakingbox, IOSwapOPFlag.takinginside)
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, action)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-1 ${action.opflag} box=${action.box.boxid()}")
                return
            }

            // The box is compared by boxid; the identity of the box object is irrelevant.
            if( lastaction?.opflag == IOSwapOPFlag.takinginside && lastaction.box?.boxid() == insidetakingbox.boxid() ) {
                doSelectTarget_log(robot, "return 1: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "1.0 ${action.opflag} box=${action.box.boxid()} src=${action.box.srcshelfid} dst=${action.box.dstshelfid}")
            setWorkingTarget(robot, action)
            return
        }

        // 2. 下一个出入库动作
        val nextioswapaction = nextIOSwapAction(robot, boxlist)
        if( nextioswapaction != null ) {
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, nextioswapaction)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-2 ${nextioswapaction.opflag} box=${nextioswapaction.box.boxid()}")
                return
            }

            if( lastaction?.opflag == nextioswapaction.opflag && lastaction.box?.boxid() == nextioswapaction.box?.boxid() ) {
                doSelectTarget_log(robot, "return 2: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "2.0 ${nextioswapaction.opflag} box=${nextioswapaction.box.boxid()} src=${nextioswapaction.box.srcshelfid} dst=${nextioswapaction.box.dstshelfid}")
            setWorkingTarget(robot, nextioswapaction)
            return
        }

        // 3. 内部放货
        val insideputtingbox = nearestInsidePuttingBox(robot, scene, pos, boxlist)
        if( insideputtingbox != null ) {
            val action = IOSwapAction(insideputtingbox, IOSwapOPFlag.puttinginside)
            val evt1 = IOSwapBeforeSelectTargetEvent(robot, boxlist, action)
            raise("beforeSelectTarget", evt1)

            if( evt1.cancelled ) {
                clearWorkingTarget(robot)
                doSelectTarget_log(robot, "cancel-3 ${action.opflag} box=${action.box.boxid()}")
                return
            }

            if( lastaction?.opflag == IOSwapOPFlag.puttinginside && lastaction.box?.boxid() == insideputtingbox.boxid() ) {
                doSelectTarget_log(robot, "return 3: ${lastaction.opflag} ${lastaction.box?.boxid()}")
                return
            }

            doSelectTarget_log(robot, "3.0 ${action.opflag} box=${action.box.boxid()} src=${action.box.srcshelfid} dst=${action.box.dstshelfid}")
            setWorkingTarget(robot, action)
            return
        }

        // 4. 无事可做时定时通知空目标
        val selectNullEvent = IOSwapBeforeSelectTargetEvent(robot, boxlist, null)
        val interval_millis_for_null_notify = 500L
        interval(robot, "beforeSelectTarget.null", interval_millis_for_null_notify){
            raise("beforeSelectTarget", selectNullEvent)
        }

        if (selectNullEvent.cancelled) {
            clearWorkingTarget(robot)
            doSelectTarget_log(robot, "cancel-4 no more action")
            return
        }

        // Both outcomes clear the target; they differ only in the log line.
        clearWorkingTarget(robot)
        doSelectTarget_log(robot, "return nothing to do")
        return
    }
}
