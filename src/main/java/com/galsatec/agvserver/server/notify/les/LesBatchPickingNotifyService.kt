/*
 * Reports batch-picking progress to LES through LesNotifyService: an "arrived" report (status 7)
 * and a "done" report (status 10) for each queued task entry. run() sets a one-time flag and
 * raises "afterRun", and afterRunThen_100_HookSystemEvent registers the three EventBusService
 * handlers. A task-created event loads the task's picking rows from BatchPickingTaskStore and
 * stores an entry keyed by task id in mNotifyQueue. The arrive and done handlers select matching
 * entries, set their notified flags, then append messages, so a repeated event does not report the
 * same entry again.
 */
package com.galsatec.agvserver.server.notify.les

import com.galsatec.agvserver.server.batchpicking.BatchPickingTaskStore
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskBatchPicking
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.BatchPickingChasArriveEvent
import com.galsatec.agvserver.server.model.BatchPickingTaskCreatedMsg
import com.galsatec.agvserver.server.model.BatchPickingTaskDoneMsg
import com.galsatec.common.collections.QueuedMap
import com.galsatec.common.eventing.EventHelper
import java.time.LocalDateTime

object LesBatchPickingNotifyService : Runnable {

	private fun info(method: String, msg: Any? = "called") {
		InfluxLogger.log(InfluxTable.les, 0L, javaClass.simpleName, method, msg)
	}

	private fun raise(e: String, vararg args: Any?) {
		EventHelper.raise(this, e, *args)
	}

	private var bRunFlag = false

	data class TaskEntry(
		val taskId: Long,
		val pickingList: List<TaskBatchPicking>,
		var notifiedMoving: Boolean = false,
		var notifiedFinish: Boolean = false,
		val createTime: LocalDateTime = LocalDateTime.now(),
	)

	private val mNotifyQueue = QueuedMap<Long, TaskEntry>(64)

	override fun run() {
		/**
		 * A second call to run() returns here, so "afterRun" is raised at most once per flag
		 * lifetime.
		 */
		if (bRunFlag)
			return
		bRunFlag = true

		raise("afterRun")
	}

	fun afterRunThen_100_HookSystemEvent() {
		info("afterRunThen_100_HookSystemEvent")

		EventBusService.hook(BatchPickingTaskCreatedMsg::class) { handleBatchPickingTaskCreatedMsg(it) }
		EventBusService.hook(BatchPickingTaskDoneMsg::class) { handleBatchPickingTaskDoneMsg(it) }
		EventBusService.hook(BatchPickingChasArriveEvent::class) { handleBatchPickingChasArriveEvent(it) }
	}


	private fun handleBatchPickingTaskCreatedMsg(msg: BatchPickingTaskCreatedMsg) {

		info("handleBatchPickingTaskCreatedMsg", msg)

		val pickingList = BatchPickingTaskStore.listByTaskID(msg.taskId)
		// Tasks without picking rows are never queued, so later arrive and done events for them
		// report nothing.
		if (pickingList.isEmpty())
			return

		val entry = TaskEntry(msg.taskId, pickingList)
		mNotifyQueue.put(msg.taskId, entry)
	}


	private fun handleBatchPickingChasArriveEvent(msg: BatchPickingChasArriveEvent) {

		info("handleRobotMovedMsg", msg)

		// Only arrival at the last picking row's destination counts: rows ending at location 42
		// match only an event whose locationId is 42.
		val taskList = mNotifyQueue.filter {
			it.taskId == msg.taskId
					&& !it.notifiedMoving
					&& it.pickingList.isNotEmpty()
					&& it.pickingList.last().dstLocId == msg.locationId
		}
		if (taskList.isEmpty())
			return

		taskList.forEach {
			it.notifiedMoving = true
			// The key reads like "t=5,e=goto [42]" for task 5 arriving at location 42.
			LesNotifyService.append(
				LesNotifyMsg(
					key = "t=${it.taskId},e=goto ${"[${msg.locationId}]"}",
					content = LesReportMsg(
						taskId = msg.taskId,
						status = 7
					).toJson(),
				)
			)
		}
	}

	private fun handleBatchPickingTaskDoneMsg(msg: BatchPickingTaskDoneMsg) {

		info("handleBatchPickingTaskDoneMsg", msg)

		// A done report does not depend on an arrival report having been sent first.
		val taskList = mNotifyQueue.filter {
			it.taskId == msg.taskId
					&& !it.notifiedFinish
		}
		if (taskList.isEmpty())
			return

		taskList.forEach {
			it.notifiedFinish = true
			LesNotifyService.append(
				LesNotifyMsg(
					key = "t=${it.taskId},e=done",
					content = LesReportMsg(
						taskId = msg.taskId,
						status = 10
					).toJson(),
				)
			)
		}
	}

}
