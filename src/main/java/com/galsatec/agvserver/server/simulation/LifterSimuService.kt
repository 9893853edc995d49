/*
 * Keeps, per lifter id, the wall-clock time when that lifter is next ready. It answers each
 * BeforeLifterTakingEvent with a wait measured in scaled time. run registers the handler on the
 * event bus, and every call reads and rewrites the shared map.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.common.Helpers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * 计算顶升机出货时的需要的等待时间
 */
object LifterSimuService: Runnable {

	// 记录最后的可出货时间点(timestamp毫秒数)
	private val lifters = ConcurrentHashMap<Long, Long>()

	@Volatile var LIFTINGMILLIS: Long = TimeUnit.SECONDS.toMillis(60) // 升降机上升时长(60s)
	@Volatile var FILLINGMILLIS: Long = TimeUnit.SECONDS.toMillis(5)  // 升降机填货时长(5s)


	override fun run() {
		EventBusService.hook<BeforeLifterTakingEvent>(::handleBeforeLifterTakingEvent)
	}
	fun handleBeforeLifterTakingEvent(e: BeforeLifterTakingEvent) {
		var now = Helpers.now()
		val time = lifters[e.lifterid]
		if (time == null) {
			// 需要直接完成
			e.readywaitmillis = 0
			lifters[e.lifterid] = now
		} else if (time <= now) {
			// Real elapsed time is multiplied by timespeed. With timespeed 2.0 and readiness 20000
			// ms ago, elapsed is 40000 against the default 65000, so the wait is 25000 and the
			// stored time is now+12500.
			val elapsedmillis: Long = ((now - time) * e.timespeed).roundToLong()
			val totalcost: Long = (LIFTINGMILLIS + FILLINGMILLIS)
			if (elapsedmillis >= totalcost) {
				// 需要直接完成
				e.readywaitmillis = 0
				lifters[e.lifterid] = now
			} else {
				// 需要补充等待时间长度
				e.readywaitmillis = (totalcost - elapsedmillis).coerceAtLeast(0)
				lifters[e.lifterid] = now + ((1.0 * e.readywaitmillis) / e.timespeed).roundToLong()
			}
		} else {
			// 需要把排队的机器人放到队尾去
			e.readywaitmillis = ((time - now) * e.timespeed).roundToLong() + (LIFTINGMILLIS + FILLINGMILLIS)
			// Dividing by timespeed converts the wait back to wall-clock time, giving the old
			// ready time plus one cycle, so later arrivals queue behind.
			lifters[e.lifterid] = now + ((1.0 * e.readywaitmillis) / e.timespeed).roundToLong()
		}
	}
}
