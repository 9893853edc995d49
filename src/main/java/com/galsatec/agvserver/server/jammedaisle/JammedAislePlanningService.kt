/*
 * Steers robot planning away from roadways where other robots of the same scene sit whose duty
 * flag is not UTILIZED. Roadways come from the per-scene cached list of
 * Rule48FirstOneLockRoadwayDir. Each check builds rectangles around a roadway and asks whether any
 * such robot's position lies inside one. The handlers then lower a zone priority, cancel an angle
 * event, drop roadways from the rule-48 list or remove parking zones. They act only once
 * afterRunThen_100_toHookEvents has registered them on the event bus.
 */
package com.galsatec.agvserver.server.jammedaisle

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeApplyRule48Event
import com.galsatec.agvserver.server.event.BeforeApplyXRoadwayAngleEvent
import com.galsatec.agvserver.server.event.BeforeApplyYRoadwayAngleEvent
import com.galsatec.agvserver.server.event.BeforeApplyZonePriorityEvent
import com.galsatec.agvserver.server.event.BeforeSelectFreeParkingZoneEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.agvserver.server.staticrules.rules.Rule48FirstOneLockRoadwayDir
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
降低拥堵车辆影响。
简单的解决方法就是规避空置车辆的停车位。
 */
object JammedAislePlanningService: Runnable {

	/**
	 * Guards run so that only its first call raises afterRun; compareAndSet keeps that true when
	 * several threads call run at once.
	 */
	private val runflag = AtomicBoolean(false)

	fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args);

	fun log(roobtid: Long, method:String, msg: Any?) {
		InfluxLogger.log(
			table=InfluxTable.robot,
			robotid=roobtid,
			classtag=this::class.java.simpleName,
			methodtag=method,
			msg=msg
		)
	}

	override fun run() {
		if (!runflag.compareAndSet(false, true)) {
			return;
		}

		raise("afterRun");
	}

	fun afterRunThen_100_toHookEvents() {
		EventBusService.hook(BeforeApplyZonePriorityEvent::class, ::onZonePriority);
		EventBusService.hook(BeforeApplyXRoadwayAngleEvent::class, ::onXRoadwayAngle);
		EventBusService.hook(BeforeApplyYRoadwayAngleEvent::class, ::onYRoadwayAngle);
		EventBusService.hook(BeforeApplyRule48Event::class, ::onApplyRule48);
		EventBusService.hook(BeforeSelectFreeParkingZoneEvent::class, ::onBeforeParking);
	}

	/**
	 * Any duty flag other than UTILIZED counts as jammed, including idle states.
	 */
	fun jammed(robot: SmartAgv2403) = robot.dutyflag != RobotDutyFlag.UTILIZED;

	fun onZonePriority(e: BeforeApplyZonePriorityEvent) {
		fun _log(msg: Any?) = log(e.robot.robotId, ::onZonePriority.name, msg)

		val robot = e.robot;
		val px = robot.posx();
		val py = robot.posy();

		// Returns with the priority unchanged when the robot stands in no roadway.
		val road = isInsideRoadway(robot.info.sceneId, robot.posx(), robot.posy()) ?: return;

		// 巷道周边区域
		val areas = getRoadAreas(robot, road);

		// Keeps only jammed friends standing inside the band or end squares of the robot's own
		// roadway.
		val friends = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
				.filter { jammed(it) }
				.filter { areas.any { v -> v.covers(it.posx(), it.posy()) } }
		if (friends.isEmpty()) {
			return;
		}

		// The priority loses this base and gains back the distance from the robot to the span of
		// jammed friends, then is clamped to 0..999. For example, on an x roadway with jammed
		// friends at y 3 and 7, a robot at py=10 gets delta 3, so priority 250 becomes 53. A robot
		// between 3 and 7 gets delta 0 and loses the full 200.
		val gPriorityBase = 200

		// 与拥堵车辆所在区间的距离
		var delta = 0;
		if (road.xflag) {
			val y0 = friends.minOf { it.posy() };
			val y1 = friends.maxOf { it.posy() };
			if (py < y0) {
				delta = (y0 - py).toInt();
			} else if (py > y1) {
				delta = (py - y1).toInt();
			}

		} else {

			val x0 = friends.minOf { it.posx() };
			val x1 = friends.maxOf { it.posx() };

			if (px < x0) {
				delta = (x0 - px).toInt();
			} else if (px > x1) {
				delta = (px - x1).toInt();
			}
		}

		// 割除拥挤代价
		e.priority = (e.priority - gPriorityBase + abs(delta)).coerceIn(0..999);

		_log("priority=${e.priority} delta=$delta jammed=${friends.map{ it.robotId }}");
	}

	/**
	 * Returns the first roadway from the scene's x and y lists whose hit accepts the point, or
	 * null if none does.
	 */
	fun isInsideRoadway(sceneid: Long, px: Double, py: Double): Roadway? {
		val roads = Rule48FirstOneLockRoadwayDir.cachedlist.bysceneid(sceneid).flatMap {
			it.xlist.flatMap { v -> v.toRoadwayList() } + it.ylist.flatMap { v -> v.toRoadwayList() }
		}
		return roads.firstOrNull { it.hit(px, py) }
	}

	fun onXRoadwayAngle(e: BeforeApplyXRoadwayAngleEvent) {
		fun _log(msg: Any?) = log(e.robot.robotId, ::onXRoadwayAngle.name, msg)

		val robot = e.robot;
		val scene = robot.scenemodel()

		val areas = getXRoadArea(robot, e.x, e.y0, e.y1);
		val fl = RobotLsmService.friendsof(scene.sceneid, robot.robotId)
		// One jammed friend in any of the three areas is enough to cancel the event.
		val friend = fl.firstOrNull { jammed(it) && areas.any { v -> v.covers(it.posx(), it.posy()) } }
		if (friend !== null) {
			e.cancelled = true;
		}
	}

	/**
	 * Returns a band along the roadway plus a square around each end. For example, with x=5, y0=0,
	 * y1=10, chasWidth 0.5 and lpad 1.5, the band is x 4.5..5.5 by y -1.5..11.5. The y1 square is
	 * x 3.5..6.5 by y 8.6..11.6, and the y0 square spans y -1.6..1.4.
	 */
	fun getXRoadArea(robot: SmartAgv2403, x: Double, y0: Double, y1: Double): List<Rect2D> {
		val wpad = robot.info.chasWidth
		val lpad = robot.info.chasLength + robot.info.radarLength;
		val ymiss = 0.1;
		val d = Rect2D()
		d.x0 = x - wpad
		d.x1 = x + wpad
		d.y0 = y0 - lpad
		d.y1 = y1 + lpad

		// 转角开放区域
		val d1 = Rect2D();
		d1.x0 = x - lpad
		d1.x1 = x + lpad
		d1.y0 = y1 + ymiss - lpad
		d1.y1 = y1 + ymiss + lpad

		val d2 = Rect2D()
		d2.x0 = x - lpad
		d2.x1 = x + lpad
		d2.y0 = y0 - ymiss - lpad
		d2.y1 = y0 - ymiss + lpad

		return listOf(d, d1, d2)
	}

	fun onYRoadwayAngle(e: BeforeApplyYRoadwayAngleEvent) {
		fun _log(msg: Any?) = log(e.robot.robotId, ::onYRoadwayAngle.name, msg)

		val robot = e.robot;
		val scene = robot.scenemodel()

		val area = getYRoadArea(robot, e.y, e.x0, e.x1);
		val fl = RobotLsmService.friendsof(scene.sceneid, robot.robotId)
		val friend = fl.firstOrNull { jammed(it) && area.any { v -> v.covers(it.posx(), it.posy()) } }

		if (friend !== null) {
			e.cancelled = true;
		}
	}

	/**
	 * Mirrors getXRoadArea with the axes swapped: the band runs along x, d1 sits at the x0 end and
	 * d2 at the x1 end.
	 */
	fun getYRoadArea(robot: SmartAgv2403, y: Double, x0: Double, x1: Double): List<Rect2D> {
		val wpad = robot.info.chasWidth
		val lpad = robot.info.chasLength + robot.info.radarLength;
		val xmiss = 0.1;

		val d = Rect2D()
		d.y0 = y - wpad
		d.y1 = y + wpad
		d.x0 = x0 - lpad
		d.x1 = x1 + lpad

		val d1 = Rect2D();
		d1.y0 = y - lpad
		d1.y1 = y + lpad
		d1.x0 = x0 - xmiss - lpad
		d1.x1 = x0 - xmiss + lpad

		val d2 = Rect2D();
		d2.y0 = y - lpad
		d2.y1 = y + lpad
		d2.x0 = x1 + xmiss - lpad
		d2.x1 = x1 + xmiss + lpad

		return listOf(d, d1, d2)
	}

	fun onApplyRule48(e: BeforeApplyRule48Event) {
		fun _log(msg: Any?) = log(e.robot.robotId, ::onApplyRule48.name, msg)

		// Leaves an event already cancelled untouched. Otherwise it keeps only roadways with no
		// jammed friend in their areas.
		if (e.cancelled) return
		val robot = e.robot
		e.roads = e.roads.filter { !jammed(robot, it) }
	}

	/**
	 * Returns false when the scene has no friends, or when the roadway sets neither xflag nor
	 * yflag. xflag is tested first.
	 */
	fun jammed(robot: SmartAgv2403, road: Roadway): Boolean {
		val fl = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
		if (fl.isEmpty()) {
			return false;
		}

		val areas =
				if (road.xflag) {
					getXRoadArea(robot, road.x, road.y0, road.y1)
				}
				else if (road.yflag) {
					getYRoadArea(robot, road.y, road.x0, road.x1)
				}
				else {
					return false;
				}
		return fl.any { jammed(it) && areas.any { a -> a.covers(it.posx(), it.posy()) } }
	}

	/**
	 * Makes the same axis choice as jammed(robot, road), but gives an empty list for a roadway
	 * with neither flag, so onZonePriority then finds no friends and returns.
	 */
	fun getRoadAreas(robot: SmartAgv2403, road: Roadway): List<Rect2D> = if (road.xflag) {
		getXRoadArea(robot, road.x, road.y0, road.y1)
	} else if (road.yflag) {
		getYRoadArea(robot, road.y, road.x0, road.x1)
	} else {
		emptyList()
	}

	/**
	 * Fetches the friend list once per roadway through jammed(robot, road).
	 */
	fun getJammedRoads(robot: SmartAgv2403): List<Roadway> {
		val sceneid = robot.info.sceneId;
		val roads = Rule48FirstOneLockRoadwayDir.cachedlist.bysceneid(sceneid).flatMap {
			it.xlist.flatMap { x -> x.toRoadwayList() } + it.ylist.flatMap { y -> y.toRoadwayList() }
		}
		if (roads.isEmpty()) {
			return emptyList()
		}

		return roads.filter { jammed(robot, it) }
	}

	// 规避拥堵区域驶入停泊
	fun onBeforeParking(e: BeforeSelectFreeParkingZoneEvent) {
		fun _log(msg: Any?) = log(e.robot.robotId, ::onBeforeParking.name, msg)

		val robot = e.robot

		val roads = getJammedRoads(robot)
		if (roads.isEmpty()) {
			return;
		}

		// Collects the pointIds of zones hit by any jammed roadway, so every zone sharing such an
		// id is dropped.
		val badset = e.zonelist.filter { zone -> roads.any { it.hit(zone) } }.map { it.pointId }.toSet()
		if (badset.isEmpty()) {
			return;
		}

		e.zonelist = e.zonelist.filter { !badset.contains(it.pointId) }
	}

	/**
	 * Pairs a duty flag with the nano time at which it was created.
	 */
	data class DutyLog(
		val roobtid: Long,
		val dutyflag: RobotDutyFlag,
		val timenanos: Long = Helpers.nanos()) {

		/**
		 * True once the duration has passed since creation. With 5 s, it turns true when the
		 * current nanos reach timenanos + 5,000,000,000.
		 */
		fun expired(duration: Duration) = (timenanos + duration.toNanos()) <= Helpers.nanos()

	}

}
