/*
 * Keeps an in-memory cache of RobotInfo keyed by robot id in step with the database. On start and
 * on a 3-second timer it pulls rows changed since an update-time watermark. Change events from
 * EventBusService refresh or drop single robots, and a 30-second timer evicts ids no longer
 * listed. Every insert through put raises AfterRobotInfoReloadEvent. run only raises "afterRun";
 * the public afterRunThen_* methods do the loading, hooking and timer setup.
 */
package com.galsatec.agvserver.server.domain.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.store.RobotInfoStore
import com.galsatec.agvserver.server.event.AfterRobotInfoReloadEvent
import com.galsatec.agvserver.server.event.RobotInfoChangedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.time.DateExtention
import com.galsatec.common.timer.TimerService

import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object RobotInfoService : Runnable {

    /**
     * Set on the first run, so later calls return without raising "afterRun" again.
     */
    private var bRunFlag:Boolean = false
    private const val iScanIntervalSeconds = 3L //3 seconds
    private val cache = ConcurrentHashMap<Long,RobotInfo>()
    /**
     * Watermark for incremental loads: the greatest updateTime taken so far. It changes only in
     * toLoadChanges.
     */
    private val _lastUpdateTime = AtomicReference("")

    private fun info(method:String,msg:Any?){
        InfluxLogger.log(InfluxTable.robot,0,this::class.java.simpleName,method,msg)
    }

    private fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this,e, *args)
    }

    private var mLastUpdateTime:String
        get(){
            return _lastUpdateTime.get()
        }
        set(value) {
            _lastUpdateTime.set(value)
        }

    //加载数据库中的所有robot, 一次成功后, 后续通过定时扫描来实现数据调整
    override fun run() {

        if (bRunFlag){return}
        bRunFlag = true
        raise("afterRun")

    }

    fun afterRunThen_10_toLoadAll(){
        this.afterRunThen_10_toLoadAll_log("begin")
        this.toLoadChanges()
    }

    fun afterrunthen_20_hookrobotinfochangedevent(){
        EventBusService.hook(RobotInfoChangedEvent::class){
            this.handleRobotInfoChangedEvent(it)
        }
    }

    /**
     * Invalidates the store entry, then drops the robot on delete or re-puts what the store now
     * returns; if that is null, the old cache entry stays.
     */
    private fun handleRobotInfoChangedEvent(e:RobotInfoChangedEvent){
        RobotInfoStore.invalidate(e.robotId)
        if (e.deleteFlag){
            cache.remove(e.robotId)
        }else{
            RobotInfoStore.get(e.robotId)?.let {
                put(it,"event")
            }
        }
    }

    /**
     * Overwrites any entry with the same id and raises the reload event on every call, even when
     * the data is unchanged.
     */
    fun put(info:RobotInfo,cause:String?="unknown"){
        put_log("cause=$cause robot=$info")
        cache[info.robotId] = info
        EventBusService.raise(AfterRobotInfoReloadEvent(info))
    }

    /**
     * Compares by toString. Returns true at the first item that is missing from the cache or whose
     * text differs, and false for an empty list.
     */
    private fun anyChanged(items:List<RobotInfo>):Boolean{
        for(it in items){
            cache[it.robotId]?.let { old ->
                if (it.toString() != old.toString()){
                    return true
                }
            } ?: run {
                return true
            }
        }
        return false
    }

    /**
     * When nothing differs, neither the watermark nor the cache moves. Otherwise every returned
     * row is re-put: rows [1 unchanged, 2 new] give true at row 2, so both rows are put and raise
     * events.
     */
    private fun toLoadChanges(){
        val changes = RobotInfo.listChangedRobots(mLastUpdateTime)
        if (!anyChanged(changes)){return}
        synchronized(cache){
            // Never reached with an empty list, so maxOf cannot fail on it. A row with a null
            // updateTime throws here, and the maximum is a string comparison.
            mLastUpdateTime = changes.maxOf { it.updateTime!! }
            toLoadChanges_log("updatetime=$mLastUpdateTime, changes=${changes.size}")
            for(info in changes){ put(info,"scan") }
        }
    }

    //每3秒扫描一下变化
    fun afterRunThen_20_toBeginScanChanges(){
        this.afterRunThen_20_toBeginScanChanges_log("begin")
        // Each timer has its own busy flag, kept separate from the cleanup timer's flag.
        val busy_changedscan2 = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(iScanIntervalSeconds)){
            Helpers.launchwhenidle(busy_changedscan2, true){ raise("afterScanStart") }
            true
        }
    }

    fun afterScanStartThenLoadChanges(){
        toLoadChanges()
    }

    //每30秒清除一次无效的robot
    fun afterRunThen30BeginRobotClean(){
        val busy_robotclean = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(30)){
            Helpers.launchwhenidle(busy_robotclean){ toCleanUselessRobots() }
            true
        }
    }

    /**
     * Removes cached ids that are absent from RobotInfo.listIds. ConcurrentHashMap allows removal
     * during this iteration without a ConcurrentModificationException.
     */
    private fun toCleanUselessRobots(){
        val agvids = RobotInfo.listIds().map { it.toLong() }.toSet()
        for((robot_id,robot) in cache){
            if (!agvids.contains(robot_id)){
                toCleanUselessRobots_log("robotId=${robot.robotId}")
                cache.remove(robot_id)
            }
        }
    }

    fun get(robotId: Long):RobotInfo?{
        return cache[robotId]
    }

    fun has(robotId: Long):Boolean{
        return cache.containsKey(robotId)
    }

    fun all():List<RobotInfo>{
        return cache.values.toList()
    }

    /**
     * Linear scan that returns the first cached robot with exactly this name, or null.
     */
    fun getbyname(name: String): RobotInfo? {
        return cache.values.find { it.robotName == name }
    }

    /**
     * Sets scene_id and update_time on the agv_robot row, then reloads changes at once while
     * holding the cache lock. Exceptions are only logged. The result is true whenever a row was
     * updated, even if the reload afterwards throws.
     */
    fun toSwitchScene(robotId:Long,sceneId:Long):Boolean{

        var affected =0
        try {
            synchronized(this.cache){
                val db = IWoodORM.instance().context()
                affected = db.table("agv_robot").whereEq("robot_id",robotId).update {

                    it.set("scene_id",sceneId)
                    it.set("update_time",LocalDateTime.now().format(DateExtention.gFormat2Second))

                }
                if (affected > 0){
                    this.toLoadChanges()
                    RobotInfoStore.invalidate(robotId)
                }

            }
        }catch (e:Throwable){
            toSwitchScene_log("exception=${e.message}")
        }

        return affected>0
    }

    private fun afterRunThen_10_toLoadAll_log(msg:Any?){ info("toLoadAll",msg)}
    private fun put_log(msg:Any?){ info("put",msg)}
    /**
     * Tagged "toBeginScanChanges", the same label used by the scan-start log.
     */
    private fun toLoadChanges_log(msg:Any?){ info("toBeginScanChanges",msg)}
    private fun afterRunThen_20_toBeginScanChanges_log(msg:Any?){ info("toBeginScanChanges",msg)}
    private fun toCleanUselessRobots_log(msg:Any?){ info("toCleanUselessRobots",msg)}
    private fun toSwitchScene_log(msg:Any?){ info("toSwitchScene",msg)}
}
