/*
 * Caches lift_point table rows in memory and uses them to pair robots with lifts in each scene.
 * run loads the cache once and then reloads it every 30 seconds, replacing the whole list each
 * time. LiftBindingService holds which lift number a robot is bound to, and getBoundLift matches
 * that number against the cached rows for the scene. The bound-lift, wait and exit lookups resolve
 * the bound row's point ids through SceneModelService.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.common.Helpers
import com.galsatec.common.timer.TimerService
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

object LiftPointService: ILiftPointService, Runnable {

    private val running = AtomicBoolean(false)

    @Volatile
    private var points:List<LiftPoint> = emptyList()

    private fun log(method:String, msg:Any = "called"){
        InfluxLogger.log(InfluxTable.root,0, this::class.java.simpleName, method, msg)
    }

    fun loadAllPoints() :List<LiftPoint>{
        return runCatching {
            // A null result becomes an empty list, and that empty list replaces the cache.
            IWoodORM.instance().context().table("lift_point").selectList("*", LiftPoint::class.java) ?: emptyList()
        }
            .onSuccess { loadAllPointsLog("loaded ${it.size} points") }
            .onFailure { loadAllPointsLog("WARNING ${it.message}") }
            .getOrElse { points }
    }

    override fun run() {

        // Only the first call starts loading and the timer; any later call returns at once.
        if(running.compareAndSet(false,true).not())
            return
        this.points = loadAllPoints()

        TimerService.timer(Duration.ofSeconds(30).toMillis()) {
            Helpers.runAndCatch {
                this@LiftPointService.points = loadAllPoints()
            }
            true
        }
    }

    override fun hasBoundLift(robotId: Long, sceneId: Long): Boolean {
        return getBoundLift(robotId, sceneId)!=null
    }

    override fun getBoundLift(robotId: Long, sceneId: Long): LiftPoint? {
        val liftList = points.filter { it.sceneId == sceneId }
        val liftNo = LiftBindingService.getBoundLift(robotId)
        // Returns null when the robot has no binding, or when its bound lift has no row in this
        // scene.
        return liftList.firstOrNull { it.liftNo == liftNo && it.sceneId == sceneId  }
    }

    override fun tryBindLift(robotId: Long, sceneId: Long): LiftPoint? {


        //已经绑定 直接返回已经绑定的电梯
        val lift = getBoundLift(robotId, sceneId)
        if(lift!=null) return lift

        //绑定
        val liftList = points.filter { it.sceneId == sceneId }.shuffled()
        // This stops at the first lift that bind accepts, and gives null if every bind is refused.
        val bindSuccessLift = liftList.firstOrNull { LiftBindingService.bind(robotId, it.liftNo) }
        tryBindLiftLog("bound lift ${bindSuccessLift?.liftNo?:0} for robotId=$robotId in sceneId=$sceneId")
        return bindSuccessLift
    }

    override fun getLiftPoint(robotId: Long, sceneId: Long): PointModel? {
        val liftPointId = getBoundLift(robotId, sceneId)?.liftPointId?: return null
        return SceneModelService.get(sceneId)?.pointOf(liftPointId)
    }

    override fun getWaitPoint(robotId: Long, sceneId: Long): PointModel? {
        val pointId = getBoundLift(robotId, sceneId)?.waitPointId?: return null
        return SceneModelService.get(sceneId)?.pointOf(pointId)
    }

    override fun getExitPoint(robotId: Long, sceneId: Long): PointModel? {
        val pointId = getBoundLift(robotId, sceneId)?.exitPointId?: return null
        return SceneModelService.get(sceneId)?.pointOf(pointId)
    }

    override fun isLiftPoint(pointId: Long): Boolean {
        return points.any { it.liftPointId == pointId  }
    }

    /**
     * Lift points in the from-scene whose lift also serves the to-scene.
     */
    override fun getBySceneID(fromSceneId: Long, toSceneId: Long): List<LiftPoint> {
        val souceLiftList = points.filter { it.sceneId == fromSceneId }.map { it.liftNo }.toSet()
        val targetLiftList = points.filter { it.sceneId == toSceneId }.map { it.liftNo }.toSet()
        val liftNoList = souceLiftList.intersect(targetLiftList)
        // Example: if scene 1 has lifts 1 and 2 and scene 2 has lifts 2 and 3, the call (1, 2)
        // returns the scene 1 rows for lift 2.
        return points.filter { it.liftNo in liftNoList && it.sceneId == fromSceneId }
    }

    override fun getLiftConfig(liftNo: Int, sceneId: Long): LiftPoint? {
        return points.firstOrNull { it.liftNo == liftNo && it.sceneId == sceneId }
    }

    private fun loadAllPointsLog(msg:Any) = log("loadAllPoints", msg)
    private fun tryBindLiftLog(msg:Any) = log("tryBindLift", msg)
}
