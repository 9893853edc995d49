/*
 * Reroutes IO-swap boxes through a transit point and then queues a follow-up task that carries
 * each rerouted box on to its original destination. Before a box is accepted,
 * onBeforeAcceptIOSwapBox checks it against the scene's Rule89 rules, records the original route
 * in pallet_turn_log and points the box at the rule's first cell. When the robot is about to end
 * that task, toCreateTurnAroundTask reads that log row back and inserts a new ioswap task and box.
 * The new box runs from the rule's second cell to the logged destination. Both handlers are
 * registered by afterRunThen_100_toHookEvents, and the log row written by the first is what the
 * second depends on.
 */
package com.galsatec.agvserver.server.palletturn

import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.event.BeforeAcceptIOSwapBoxEvent
import com.galsatec.agvserver.server.i18n.I18nService
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.staticrules.rules.Rule89TransitPoint
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object PalletTurnAroundService : Runnable {

    /**
     * Lets run raise "afterRun" at most once, even if run is called repeatedly or from several
     * threads.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * Every entry goes to the root Influx table with 0 as the second argument, tagged with this
     * object's simple class name.
     */
    private fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    /**
     * Neither the rerouting nor the follow-up task happens until this is called, because both
     * handlers are reached only through the event bus.
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeAcceptIOSwapBoxEvent::class, ::onBeforeAcceptIOSwapBox)
        EventBusService.hook(IOSwapBeforeEndingTask::class, ::toCreateTurnAroundTask)
    }

    /**
     * If the scene, source cell or destination cell is unknown, the method logs a warning and
     * returns, leaving the event unchanged.
     */
    fun onBeforeAcceptIOSwapBox(event: BeforeAcceptIOSwapBoxEvent) {
        val scene = SceneModelService.get(event.sceneid)
        if (scene == null) {
            log("BeforeAcceptIOSwapBox", "WARNING invalid sceneid: ${event.sceneid}")
            return
        }
        val srccell = scene.cellof(event.src)
        if (srccell == null) {
            log("BeforeAcceptIOSwapBox", "WARNING invalid src: ${event.src}")
            return
        }
        val dstcell = scene.cellof(event.dst)
        if (dstcell == null) {
            log("BeforeAcceptIOSwapBox", "WARNING invalid dst: ${event.dst}")
            return
        }
        // Rules are matched on cell coordinates (posx, posy), not on aliases. Only the first rule
        // whose from and goal both match is applied, because the loop returns right after it.
        for (rule in Rule89TransitPoint.cachedlist.bysceneid(event.sceneid)) {
            if (rule.isFromMatches(srccell.posx, srccell.posy)
                && rule.isGoalMatches(dstcell.posx, dstcell.posy)
            ) {
                // 记录转托记录
                IWoodORM.instance().context().table("pallet_turn_log")
                    .insert {
                        // The original dst and rgsTaskId are stored so that toCreateTurnAroundTask
                        // can later find this row by wmsid and box and restore the real
                        // destination.
                        it.set("box", event.box)
                        it.set("src", event.src)
                        it.set("dst", event.dst)
                        it.set("wmsid", event.rgsTaskId)
                        it.set("sceneid", event.sceneid)
                    }

                // The event is changed in place. For example, with src A, dst B and a rule whose
                // firstcell is T, the box is accepted with dst T, while the log keeps B.
                val dst0 = event.dst
                event.dst = rule.firstcell
                log("BeforeAcceptIOSwapBox", "box=${event.box}\u3000old-dst=$dst0 new-dst=${event.dst}")
                return
            }
        }
        log("BeforeAcceptIOSwapBox", "none rule89 hits box=${event.box} src=${event.src} dst=${event.dst}")
    }

    /**
     * The method acts only when the first box's dstalias equals a rule's firstcell, ignoring case.
     * This identifies a box that was rerouted onto its first leg.
     */
    fun toCreateTurnAroundTask(event: IOSwapBeforeEndingTask) {
        // The scene's Rule89 entry whose first transit cell is the finished box's destination is used here.
        val rule89 = Rule89TransitPoint.cachedlist.bysceneid(event.robot.info.sceneId)
            .firstOrNull { event.boxlist.firstOrNull()?.dstalias.equals(it.firstcell, ignoreCase = true) } ?: return
        // With onlyFirstTransit set, the box is left at the transit cell and no second leg is
        // created.
        if (rule89.onlyFirstTransit) {
            log("toCreateTurnAroundTask", "onlyFirstTransit is true, skip creating second task")
            return
        }
        if (event.boxlist.isEmpty()){
            log("toCreateTurnAroundTask", "WARNING invalid boxlist: ${event.robot}")
            return
        }
        // Only the first box in boxlist is carried on; its code, task id and other fields seed the
        // new box.
        val oldbox = event.boxlist.firstOrNull() ?: run {
            log("toCreateTurnAroundTask", "WARNING boxlist is empty")
            return
        }

        val db = IWoodORM.instance().context()
        if (!oldbox.dstalias.equals(rule89.firstcell, ignoreCase = true))
            return

        // The lookup below sorts by itemid descending and takes one row. If the same box was
        // rerouted more than once under one task, the most recent log row is used.
        val scene = event.robot.scenemodel()

        // 找到旧的转托日志
        val oldLog = db.table("pallet_turn_log")
            .whereEq("wmsid", oldbox.rgstaskid)
            .andEq("box", oldbox.boxcode)
            .orderByDesc("itemid")
            .limit(1)
            .selectItem(
                "itemid,src,dst,box,wmsid",
                PalletTurnLog::class.java
            )
            ?: run {
                log("toCreateTurnAroundTask", "WARNING pallet_turn_log not found: box=${oldbox.boxcode}:${oldbox.rgstaskid}")
                return
            }
        // 旧的目标就是新任务的目标
        val oldDstCellInfo = scene.cellof(oldLog.dst)
            ?: run{
                log("toCreateTurnAroundTask", "WARNING invalid dst: ${oldLog}.dst")
                return
            }
        
        // The remark has three newline-separated lines: the box code, the source (the rule's
        // second cell) and the logged original destination, each with a label from I18nService.
        val ss = arrayOf(
            I18nService.get("\u7bb1\u53f7") + ":" + event.boxlist[0].boxcode,
            I18nService.get("\u4ece:") + rule89.secondcell,
            I18nService.get("\u5230:") + oldLog.dst
        )
        val remark = ss.joinToString("\n")
        
        val existingTask = event.robot.task()
        // The new task copies order, zone, pool, goals, bizflag, boxcount, caller and allowlist
        // from the robot's current task. It is queued at the highest priority with robot_id 0 and
        // status 1.
        val newTaskId = db.table("task_queue")
            .insert {
                it.set("model_code", "ioswap")
                it.set("scene_id", existingTask.sceneId)
                it.set("priority", TaskPriorityCode.highest.code)
                it.set("robot_id", 0L)
                it.set("status_id", 1)
                // 以下从原任务取来
                it.set("orderno", existingTask.orderno)
                it.set("zoneid", existingTask.zoneid)
                it.set("poolid", existingTask.poolid)
                it.set("goals", existingTask.goals)
                it.set("bizflag", existingTask.bizflag)
                it.set("boxcount", existingTask.boxcount)
                it.set("caller", existingTask.caller)
                it.set("allowlist", existingTask.allowlist)
                it.set("remark", remark)
                it.set("creator_id", 1)
                it.set("updator_id", 1)
            }
        // A non-positive id means no task key came back, so no box row is written.
        if (newTaskId <= 0) {
            log("toCreateTurnAroundTask", "WARNING failed insert new task")
            return
        }

        // 找到 src 单元
        val newSrcCell = scene.cellof(rule89.secondcell)
        if (newSrcCell == null) {
            log("toCreateTurnAroundTask", "WARNING cell not found: ${rule89.secondcell}")
            return
        }

        // 生成 box
        db.table("ioswap_box")
            .insert {
                // The box is tied to the new task. Its source is the rule's second cell and its
                // destination is the original cell from the log. Both zone ids are set to 0, and
                // the rest is copied from the first box so the box code and rgstaskid stay the
                // same.
                it.set("taskid", newTaskId)
                // the new path
                it.set("srccellid", newSrcCell.cellid) // 单元ID
                it.set("srcshelfid", newSrcCell.locationid) // 货架ID
                it.set("srczoneid", 0L) // 区域ID
                it.set("srcheight", newSrcCell.height)
                it.set("srcalias", newSrcCell.aliasname)
                it.set("dstcellid", oldDstCellInfo.cellid) // 单元ID
                it.set("dstshelfid", oldDstCellInfo.locationid)// 货架ID
                it.set("dstalias", oldDstCellInfo.aliasname)
                it.set("dstzoneid", 0) // 区域ID
                it.set("dstheight", oldDstCellInfo.height)
                // 其它复制 旧（第一次）
                it.set("boxcode", oldbox.boxcode)
                it.set("itemno", oldbox.itemno)
                it.set("scansrc", oldbox.scansrc)
                it.set("scandst", oldbox.scandst)
                it.set("boxcheck", oldbox.boxcheck)
                it.set("rgstaskid", oldbox.rgstaskid)
                it.set("emptyflag", oldbox.emptyflag)
                it.set("boxspec", oldbox.boxspec)
                it.set("srcdepth", oldbox.srcdepth)
                it.set("dstdepth", oldbox.dstdepth)
            }

        // This runs only after both the task row and the box row exist, so TaskInfoService sees
        // the complete new task.
        TaskInfoService.refresh(newTaskId)
    }

    /**
     * Event names and arguments are passed to EventHelper with this object as the sender.
     */
    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }
}
