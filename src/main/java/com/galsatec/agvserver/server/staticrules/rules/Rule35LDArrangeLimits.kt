/*
 * Decides whether a robot's task is held back by other robots in the same scene, using rectangular
 * areas configured per business flag. hits keeps only the items whose bizflag equals the task's
 * bizflag, returns null when the robot itself already stands inside one of those items'
 * rectangles, and otherwise returns the first item that another robot triggers. The companion
 * holds a cached list named "rule35" and a main that builds sample items and prints them as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

/*
说明：理货区LD01、LD02作业约束规则。
     本车不在规则区域内时，若同场景其它车在区域内、目标点在区域内或正在执行互斥业务，则命中该规则。
*/
class Rule35LDArrangeLimits : IHavingRuleinfo {
   override var ruleinfo: MapRules? = null
   data class RuleItem(
      var name: String = "rule35.item",
      var bizflag: Int = 1,
      var goals: List<Rect2D> = mutableListOf(), // 目标点区域
      var antibiz: List<Int> = mutableListOf(),
   ) {
      fun isBizflagMatches(bizflag:Int):Boolean{
         return this.bizflag == bizflag
      }
      /**
       * Checks the same goals list as isGoalMatches; hits calls it for current positions.
       */
      fun isPositionMatches(x: Double, y: Double): Boolean {
         return goals.any { it.covers(x, y) }
      }
      fun isGoalMatches(x: Double, y:Double):Boolean{
         return goals.any { it.covers(x, y) }
      }
      /**
       * Business flags listed in antibiz block this item whenever any other robot in the scene
       * runs a task with one of them, wherever that robot is.
       */
      fun isAntiBiz(bizflag: Int): Boolean {
         return antibiz.contains(bizflag)
      }
   }
   var items = mutableListOf<RuleItem>()

   fun hits(sceneid:Long, robotid:Long, x: Double, y:Double, taskinfo: TaskInfo): RuleItem? {
      // An empty result means no item applies to this business flag, so nothing is blocked.
      val posslist = items.filter { it.bizflag == taskinfo.bizflag }
      if (posslist.isEmpty()) return null
      // A robot already inside an area of its own flag is never blocked.
      if (posslist.any { it.isPositionMatches(x, y) }) return null

      // Every robot in the same scene except the asking one.
      val friends = RobotLsmService.filter { it.info.sceneId == sceneid && it.robotId != robotid }

      // firstOrNull makes the order of items matter: the earliest matching item is the one
      // returned.
      val hittedRule = posslist.firstOrNull { me ->
         friends.any { f ->
            val fgoal = f.destPoint()
            // With the sample items, a robot asking for bizflag 11 from outside LD01 is blocked by
            // any other robot running a bizflag 1 task, because antibiz holds 1.
            me.isPositionMatches(f.posx(), f.posy()) || me.isGoalMatches(fgoal.x, fgoal.y) || me.isAntiBiz(f.task().bizflag)
         }
      }
      return hittedRule
   }

   companion object {
      val cachedlist = CachedRuleList("rule35", Rule35LDArrangeLimits::class.java)
      @JvmStatic
      fun main(args: Array<String>) {
         val rules35 = Rule35LDArrangeLimits()
         rules35.items.add(
            Rule35LDArrangeLimits.RuleItem(
               "立库到LD01", 1, mutableListOf(
                  Rect2D().apply {
                     x0 = 99.9
                     x1 = 100.1
                     y0 = 119.57
                     y1 = 124.637
                  }
               )
            )
         )
         rules35.items.add(
            Rule35LDArrangeLimits.RuleItem(
               "LD01架内理货", 11, mutableListOf(
                  Rect2D().apply {
                     x0 = 99.9
                     x1 = 100.1
                     y0 = 119.57
                     y1 = 124.637
                  }
               ), mutableListOf(1)
            )
         )
         rules35.items.add(
            Rule35LDArrangeLimits.RuleItem(
               "LD01到立库", 10, mutableListOf(
                  Rect2D().apply {
                     x0 = 99.9
                     x1 = 100.1
                     y0 = 119.57
                     y1 = 124.637
                  }
               ), mutableListOf(1)
            )
         )


         rules35.items.add(
            Rule35LDArrangeLimits.RuleItem(
               "立库到LD02", 2, mutableListOf(
                  Rect2D().apply {
                     x0 = 101.221
                     x1 = 103.83300000000001
                     y0 = 120.58500000000001
                     y1 = 120.785
                  }
               )
            )
         )
         rules35.items.add(
            Rule35LDArrangeLimits.RuleItem(
               "LD02架内理货", 22, mutableListOf(
                  Rect2D().apply {
                     x0 = 101.221
                     x1 = 103.83300000000001
                     y0 = 120.58500000000001
                     y1 = 120.785
                  }), mutableListOf(2)
            )
         )
         rules35.items.add(
            Rule35LDArrangeLimits.RuleItem(
               "LD02到立库", 20, mutableListOf(
                  Rect2D().apply {
                     x0 = 101.221
                     x1 = 103.83300000000001
                     y0 = 120.58500000000001
                     y1 = 120.785
                  }), mutableListOf(2)
            )
         )
         // Serializes the whole object, so both items and ruleinfo appear in the printed JSON.
         val json = GsonLib.toJson(rules35)
         println(json)
      }
   }
}
