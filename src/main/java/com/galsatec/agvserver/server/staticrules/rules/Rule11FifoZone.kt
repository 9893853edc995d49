/*
 * Holds a deprecated rectangular zone, given by two corner points and cached per scene under
 * "rule11". It can turn that rectangle into a collision shape.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import com.vividsolutions.jts.geom.Geometry
import kotlin.math.abs

@Deprecated(message = "不推荐使用 可能引发复杂的优先级振荡")
class Rule11FifoZone : IHavingRuleinfo {
	override var ruleinfo: MapRules? = null

	var name: String? = "?"

	var zonex0 = 0.0
	var zoney0 = 0.0
	var zonex1 = 0.0
	var zoney1 = 0.0

	/**
	 * The corners are converted to a centre, width and height, and abs lets the corners come in
	 * either order. For example, zonex0=99.53 and zonex1=116.155 give centre x 107.8425 and width
	 * 16.625.
	 */
	fun shape(): IShape {
		return JtsShape(
			JtsShapeFactory.newrectangle(
				(zonex0 + zonex1) / 2,
				(zoney0 + zoney1) / 2,
				abs(zonex1 - zonex0),
				abs(zoney1 - zoney0)
			) as Geometry
		)
	}

	companion object {
		val cachedlist = CachedRuleList("rule11", Rule11FifoZone::class.java)

		/**
		 * Builds two hand-filled zones and prints each as JSON, which shows the serialized field
		 * names.
		 */
		fun main(args: Array<String>) {

			run {
				val zone = Rule11FifoZone().apply {
					this.name = "前干道"
					this.zonex0 = 99.53
					this.zoney0 = 118.08500000000001
					this.zonex1 = 116.155
					this.zoney1 = 120.585
				}
				println(GsonLib.toJson(zone))
			}

			run {
				val zone = Rule11FifoZone().apply {
					this.name = "后干道"
					this.zonex0 = 99.90
					this.zoney0 = 99.90
					this.zonex1 = 114.50999999999999
					this.zoney1 = 100.10
				}
				println(GsonLib.toJson(zone))
			}

		}
	}
}
