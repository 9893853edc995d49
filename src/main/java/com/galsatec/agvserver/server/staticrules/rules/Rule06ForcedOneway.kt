/*
 * Describes a one-way roadway as an axis-aligned box between a top corner and a bottom corner,
 * plus an allowed heading. covers tests a point against the box, and coverspath needs both ends of
 * a path inside it. denied then rejects a covered path whose heading strays from angle by more
 * than the robot angle tolerance. The collision shape is built on first use and reused by
 * intersects.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.DoubleExtension
import kotlin.math.abs

@Deprecated("已废弃 建议启用'rule38自适应方向锁策略' 免巷道配置")
class Rule06ForcedOneway : IHavingRuleinfo {

	override var ruleinfo: MapRules? = null

	var roadname: String? = null

	var topx: Double = 0.0
	var topy: Double = 0.0
	var btmx: Double = 0.0
	var btmy: Double = 0.0

	/* 角度 */
	var angle: Double = 90.0

	/**
	 * Transient keeps the cached shape out of serialization, and Volatile makes a shape stored by
	 * one thread visible to others. Two threads may each build it on the first call.
	 */
	@Transient
	@Volatile
	private var lazyshape: IShape = IShape.Companion.empty

	/**
	 * 拿到形状 首次调用时构造并缓存
	 */
	fun shape(): IShape {
		var shape = lazyshape
		return if (shape == IShape.Companion.empty) {
			val v = JtsShapeFactory.newrectangle(
				(topx + btmx) / 2,
				(topy + btmy) / 2,
				abs(topx - btmx),
				abs(topy - btmy)
			)
			shape = JtsShape(v)
			lazyshape = shape
			shape
		} else shape
	}

	fun covers(x: Double, y: Double): Boolean {
		// The bounds are inclusive and expect topx >= btmx and topy >= btmy. With swapped corners
		// no point is covered.
		return topx >= x && x >= btmx
				&& topy >= y && y >= btmy
	}

	fun coverspath(path: PathModel): Boolean {
		val src = path.src
		val dst = path.dst
		return covers(src.x, src.y) && covers(dst.x, dst.y)
	}

	fun denied(path: PathModel): Boolean {
		// A path that is not fully inside the box is never denied, whatever its heading.
		if (!coverspath(path)) return false
		// The difference is normalized to 0..360 and folded to 0..180, so any heading other than roughly this.angle
		// counts as a miss, e.g. path 270 with angle 90 gives 180.
		val anglemiss = PointHelper.normalize_degree_0to360(path.angle - this.angle)
		val foldedmiss = if (anglemiss > 180.0) 360.0 - anglemiss else anglemiss
		return foldedmiss > RobotTolerance.MaxAngle.value
	}

	fun intersects(shape: IShape?): Boolean {
		// A null or empty shape counts as no overlap, and the cached shape is not built for it.
		return if (shape == null || shape == IShape.Companion.empty) false
		else this.shape().intersects(shape)
	}

	fun ishorizontal(): Boolean {
		return abs(topx - btmx) > (topy - btmy)
	}

	fun isvertical(): Boolean {
		return abs(topy - btmy) > (topx - btmx)
	}

	fun isChasInsideRoadway(chas: SmartAgv2403): Boolean {
		// Null points among the current position, next passing point and destination are dropped.
		// The vehicle counts as inside if any remaining point is covered.
		val pl = arrayOf(chas.pos(), chas.nextPassingPoint(), chas.destPoint()).filterNotNull()
		return pl.any { covers(it.x, it.y) }
	}

	companion object {
		val cachedlist = CachedRuleList("rule06", Rule06ForcedOneway::class.java)

		@JvmStatic
		fun main(args: Array<String>) {
			val local_rules = ArrayList<Rule06ForcedOneway>()
			val roadway = arrayOf(100.0, 102.62, 105.24, 107.86, 109.17, 111.79, 114.41, 117.03, 118.88, 120.73, 123.35)
			for (x in roadway) {
				val r = Rule06ForcedOneway().apply {
					roadname = "巷道" + DoubleExtension.format(x, 3)
					// Each lane is 0.2 wide and centred on x: x 100.0 gives btmx 99.9 and topx
					// 100.1.
					topx = x + 0.1
					topy = 118.235
					btmx = x - 0.1
					btmy = 99.9
					angle = 90.0
				}
				local_rules.add(r)
			}
			for (r in local_rules) {
				println(GsonLib.toJson(r))
			}
		}
	}
}
