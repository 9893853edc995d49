/*
 * Supplies the robot's previous pipeline action. It prefers the action the current pipeline
 * recorded. Otherwise it infers one from the live robot state and caches that inference per robot
 * and task for one second. The result is wrapped in Recovered so that a null inference is also
 * cached, which stops repeated rebuilds within that second.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.PipelineActionLog
import com.galsatec.agvserver.server.pipeline.model.StateModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object LastActionVariable : IVariable {
	/** 同一机器人同一任务每秒最多重建一次 */
	private val recoveredAt = CacheBuilder.newBuilder()
		.expireAfterWrite(1, TimeUnit.SECONDS)
		.build<String, Recovered>()

	/** 重建结果，包装成类以便 null 也能被缓存 */
	private data class Recovered(val log: PipelineActionLog?)

	override fun name() = "前序动作"
	override fun code() = "LastAction"
	override fun eval(robot: SmartAgv2403): Any? {
		// 1) 当前管线内记录的前序动作
		Common.getLastAction(robot)?.let { return it }

		// 2) 否则从实时 robotstate 重建，结果缓存 1 秒
		val key = "${robot.robotId}#${robot.taskid()}"
		// The key joins robot id and task id, so robot 7 on task T1 gives "7#T1"; when the task
		// changes, the key changes and a fresh rebuild runs.
		recoveredAt.getIfPresent(key)?.let { return it.log }
		val log = recover(robot)
		recoveredAt.put(key, Recovered(log))
		return log
	}

	/** 根据机器状态重推当前前序动作；状态未更新或无法判断时返回 null */
	private fun recover(robot: SmartAgv2403): PipelineActionLog? {
		if (!robot.isStateUpToDate()) return null
		val taskId = robot.taskid()
		val now = Helpers.now()

		// 管线实例创建时间 → 已运行 ageMs，用它换算出对应的 nanoTime
		val ageMs = (now - (Common.getInstance(robot)?.createdAt ?: Helpers.now())).coerceAtLeast(0)
		// Projects the instance age onto the Helpers.nanos() scale: an instance created 2000 ms
		// ago gives nanos minus 2,000,000,000. With no instance, the age is about zero, and
		// coerceAtLeast stops a negative age.
		val execStartedNs = Helpers.nanos() - TimeUnit.MILLISECONDS.toNanos(ageMs)

		val cfg = Common.getConfigView(robot)
		val position = StateModel.of(robot.scenemodel(), robot.robotstate().clone()).position
		return when {
			// 充电中 ⇒ 最后动作为「充电开始」
			robot.robotstate().charging() ->
				PipelineActionLog("start-charging", taskId = taskId, atNanos = execStartedNs, tag = "charge-start")
			// 位于充电点 ⇒ 最后动作为「移动到充电点」
			cfg.atPoint("task.charge", position) ->
				PipelineActionLog("move", taskId = taskId, tag = "move-to-charge")
			else -> null
		}
	}
}
