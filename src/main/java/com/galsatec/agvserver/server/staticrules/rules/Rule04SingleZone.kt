/*
 * Holds one rectangular zone rule, made of a comma-separated name and a Rect2D in map coordinates,
 * and turns that rectangle into a collision shape centred on its midpoint. The companion builds a
 * rule list from the key "rule04" and this class. Its main builds sample rules and prints each one
 * as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.math.abs

@Deprecated("已拆分为 rule32 + rule33")
class Rule04SingleZone : IHavingRuleinfo {

	override var ruleinfo: MapRules? = null

	/* 此红区绑定的站点名称及其附属设备名称 逗号分隔 */
	var name: String? = "?"

	/* 坐标定位 数据模板上面的横纵坐标系 */
	var zone: Rect2D = Rect2D.emptyRect2D

	/* 以区域中心及宽高构造矩形形状 */
	fun shape(): IShape {
		// The rectangle is given by its centre, width and height. abs keeps the size positive
		// whatever order the corners are in: for example, x0 4 and x1 2 give centre 3 and width 2.
		// A new shape is built on every call, so a change to zone shows up at the next call.
		return JtsShape(
			JtsShapeFactory.newrectangle(
				(zone.x0 + zone.x1) / 2,
				(zone.y0 + zone.y1) / 2,
				abs(zone.x1 - zone.x0),
				abs(zone.y1 - zone.y0)
			)
		)
	}

	companion object {
		val cachedlist = CachedRuleList("rule04", Rule04SingleZone::class.java)

		@JvmStatic
		fun main(args: Array<String>) {
			// main only prints the samples. Nothing here adds them to cachedlist.
			val r1 = Rule04SingleZone().apply {
				this.name = "LD02,IBOX02"
				this.zone = Rect2D().also{
					it.x0 = 102.02000000000001
					it.y0 = 117.735
					it.x1 = 105.83999999999999
					it.y1 = 119.57
				}
			}
			println(GsonLib.toJson(r1))
			
			val r2 = Rule04SingleZone().apply {
				this.name = "LD02"
				this.zone = Rect2D().also{
					it.x0 = 101.221
					it.y0 = 120.58500000000001
					it.x1 = 102.481
					it.y1 = 120.785
				}
			}
			println(GsonLib.toJson(r2))

			val r3 = Rule04SingleZone().apply {
				this.name = "LD01"
				this.zone = Rect2D().also{
					it.x0 = 99.9
					it.y0 = 118.235
					it.x1 = 100.6
					it.y1 = 124.637
				}
			}
			println(GsonLib.toJson(r3))

			//	出口检测区
			val ibox01 = Rule04SingleZone().apply {
				this.name = "IBOX01-EXIT" // 出口检测区名称
				this.zone = Rect2D().also{
					it.x0 = 120.13000000000001		// 矩形区域起点X坐标(米)
					it.x1 = 123.44999999999999		// 矩形区域终点X坐标(米)
					it.y0 = 117.735    	// 矩形区域起点Y坐标(米)
					it.y1 = 119.57		// 矩形区域终点Y坐标(米)
				}
			}
			println(GsonLib.toJson(ibox01))
		}
	}
}
