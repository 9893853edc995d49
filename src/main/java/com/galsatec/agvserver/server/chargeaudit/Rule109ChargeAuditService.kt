/*
 * Puts automatic charging and returning behind an approval step for robots whose scene has rule
 * 109, as reported by ChargeAuditService. run raises an afterRun event a single time, and
 * afterRunThen_100_toHookEvents attaches the three handlers to EventBusService. Each handler
 * matches a rule and asks ChargeAuditService whether approval can be skipped. If it cannot, the
 * handler records a request and blocks the action, either by cancelling the event or by emptying
 * its bill list. Two per-robot sets make each denial log once until that robot is let through
 * again.
 */
package com.galsatec.agvserver.server.chargeaudit

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeAutoChargingEvent
import com.galsatec.agvserver.server.event.BeforeAutoParkingEvent
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList1Event
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object Rule109ChargeAuditService : Runnable {

	fun raise(e: String, vararg args: Any) {
		EventHelper.raise(this, e, *args)
	}

	fun log(robotId: Long, method: String, msg: Any?) {
		InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
	}

	/**
	 * compareAndSet lets only the first of any number of concurrent or repeated run calls raise
	 * afterRun.
	 */
	private val runflag = AtomicBoolean(false)

	/** 拒绝日志去重：避免反复打印 */
	private val chargeDeniedLogged = ConcurrentHashMap.newKeySet<Long>()
	private val backDeniedLogged = ConcurrentHashMap.newKeySet<Long>()

	private fun logDeniedOnce(tracked: MutableSet<Long>, robotId: Long, method: String, msg: String) {
		// add returns true only for a robot not already in the set. The handlers remove the id
		// when they let the robot pass, which allows the next denial to be logged.
		if (tracked.add(robotId)) {
			log(robotId, method, msg)
		}
	}

	override fun run() {
		if (!runflag.compareAndSet(false, true)) return
		raise("afterRun")
	}

	fun afterRunThen_100_toHookEvents() {
		EventBusService.hook(BeforeAutoChargingEvent::class, this::onBeforeAutoCharging)
		EventBusService.hook(BeforeAutoParkingEvent::class, this::onBeforeAutoParking)
		EventBusService.hook(BeforeFilteringTaskList1Event::class, this::onBeforeFilteringTaskList1)
	}

	/**
	 * 自动充电：
	 * - 规则未启用或未匹配：放行
	 * - 无需审批：放行
	 * - 需要审批：登记充电申请并取消本次充电
	 */
	fun onBeforeAutoCharging(event: BeforeAutoChargingEvent) {
		// An event already cancelled elsewhere is left alone, so no charge request is recorded for
		// it.
		if (event.cancelled) return
		val robot = event.robot
		if (!ChargeAuditService.hasRule109(robot.info.sceneId)) return

		val rule = ChargeAuditService.matchForCharge(robot) ?: return

		val skipReason = ChargeAuditService.explainChargeApprovalSkipAndConsume(robot, rule)
		// A non-null reason means approval is not required this time.
		if (skipReason != null) {
			chargeDeniedLogged.remove(robot.robotId)
			return
		}

		// 需要审批：登记申请并取消
		ChargeAuditService.recordChargeRequest(robot.robotId)
		event.cancelled = true

		logDeniedOnce(chargeDeniedLogged, robot.robotId, "onBeforeAutoCharging", "denied: charge approval required")
	}

	/**
	 * 返航：
	 * - 有导引中的充电任务：不阻停
	 * - 无需审批：放行
	 * - 需要审批：登记离开申请并取消本次返航
	 */
	fun onBeforeAutoParking(event: BeforeAutoParkingEvent) {
		if (event.cancelled) return
		val robot = event.robot
		if (!ChargeAuditService.hasRule109(robot.info.sceneId)) return

		val rule = ChargeAuditService.matchForBack(robot) ?: return

		// 导引中的充电任务：不阻停
		if (ChargeAuditService.isOnChargingMission(robot)) {
			backDeniedLogged.remove(robot.robotId)
			return
		}

		val skipReason = ChargeAuditService.explainBackApprovalSkipAndConsume(robot, rule)
		if (skipReason != null) {
			backDeniedLogged.remove(robot.robotId)
			return
		}

		ChargeAuditService.recordBackRequest(robot.robotId)
		event.cancelled = true

		logDeniedOnce(backDeniedLogged, robot.robotId, "onBeforeAutoParking", "denied: back approval required")
	}

	/**
	 * 返航：过滤任务列表
	 * - 需要审批时：登记离开申请并清空 billlist
	 * - 规则未启用或未匹配：放行
	 */
	fun onBeforeFilteringTaskList1(event: BeforeFilteringTaskList1Event) {
		val robot = event.robot
		if (!ChargeAuditService.hasRule109(robot.info.sceneId)) return
		// An empty bill list has nothing to hold back, so no return request is recorded.
		if (event.billlist.isEmpty()) return

		val rule = ChargeAuditService.matchForBack(robot) ?: return

		val skipReason = ChargeAuditService.explainBackApprovalSkipAndConsume(robot, rule)
		if (skipReason != null) {
			backDeniedLogged.remove(robot.robotId)
			return
		}

		ChargeAuditService.recordBackRequest(robot.robotId)
		// This event is blocked by emptying its bill list rather than through a cancelled flag.
		event.billlist = emptyList()

		logDeniedOnce(backDeniedLogged, robot.robotId, "onBeforeFilteringTaskList1", "denied: back approval required, bills cleared")
	}
}
