/*
 * Tracks which shape each robot has locked, keeping one zone per CollisionLayers entry and a
 * string key per lock. Every read and write of the zones is synchronized on zonearray, so the
 * check-then-store in lock is atomic against release and the queries. lock checks that the shape
 * is clear of other robots in every zone, then raises BeforeLockingShapeEvent, whose handlers may
 * cancel the lock or add extra shapes. It then stores the combined shape and raises
 * AfterLockingShapeEvent, whose cancellation rolls the zone back. release removes the robot from
 * all zones, and getblockers reports which other robots' shapes intersect a given shape.
 */
package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.BeforeLockingShapeEvent

abstract class BaseCollisionManager(val sceneId: Long) : ICollisionManager {



    data class LockingZone(val zoneid: Int) {
        val items = mutableMapOf<Long, IShape>()
        val keys = mutableMapOf<Long, String>()
    }
    /**
     * The array index is the zone id; there is one zone for each CollisionLayers value, three in
     * all, and every zoneid argument must lie in that range.
     */
    val zonearray: Array<LockingZone> = Array(CollisionLayers.values().size) { LockingZone(it) }
    val whitemap = mutableMapOf<Long, WhitelistEntry>()

    private fun info(robotid: Long, method: String, msg: Any?) {

        InfluxLogger.log(InfluxTable.collision, robotid, this.javaClass.simpleName, method, msg)
    }
    private fun logLock(robotId: Long, msg: Any?) = info(robotId, "lock", msg)
    private fun logRelease(robotId: Long, msg: Any?) = info(robotId, "release", msg)

    // 形状必须在所有区域中都可锁定
    private fun isLockable(robotId: Long, shape: IShape): Boolean {
        // A shape is lockable only if no zone holds a conflicting shape, even though lock writes
        // into just one zone.
        return zonearray.all { unsafelockable(robotId, it.zoneid, shape) }
    }

    override fun lockingkey(robotId: Long, zoneid: Int): String {
        require(zoneid in zonearray.indices)
        val zone = zonearray[zoneid]
        return zone.keys[robotId] ?: ""
    }

    override fun lock(robotId: Long, zoneid: Int, key: String, shape: IShape): Boolean {
        require(zoneid in zonearray.indices)
        val zone = zonearray[zoneid]
        val result = synchronized(zonearray) {
            if (!isLockable(robotId, shape)) {
                return@synchronized false
            }

            // 触发请求事件, 通知可能的附加数据
            val beforeevent = BeforeLockingShapeEvent(robotId, zoneid, key, shape)
            EventBusService.raise(beforeevent)
            if(beforeevent.cancelled)
                return@synchronized false

            // 组合实际的锁定区域
            val fullshape = if(beforeevent.pluslist.isNotEmpty()) {
                val sl = mutableListOf(shape)
                for(optionalShape in beforeevent.pluslist) {
                    if(isLockable(robotId, optionalShape.shape)) {
                        sl.add(optionalShape.shape)
                    } else {
                        if(optionalShape.optional) {
                            continue
                        } else {
                            return@synchronized false
                        }
                    }
                }
                CompositeShape(sl)
            } else shape

            // The previous entries are kept so that a cancelled after-event can restore them.
            val oldshape = zone.items[robotId]
            val oldkey = zone.keys[robotId]
            zone.items[robotId] = fullshape
            zone.keys[robotId] = key

            val afterevent = AfterLockingShapeEvent(robotId, zoneid, key, fullshape)
            EventBusService.raise(afterevent)
            if(afterevent.cancelled){
                // Rollback does not remove the entry: a robot with no earlier lock is left holding
                // IShape.empty with key "cancelled".
                zone.items[robotId] = oldshape?: IShape.empty
                zone.keys[robotId] = oldkey?: "cancelled"
                false
            } else true

        }

        // Logging happens outside the lock and only on success.
        if (result) logLock(robotId, "locking robotid=$robotId, key=$key")

        return result
    }

    override fun locking(robotId: Long, zoneid: Int, x: Double, y: Double): Boolean {
        require(zoneid in zonearray.indices)
        val zone = zonearray[zoneid]
        return synchronized(zonearray) {
            // This is false when the robot holds nothing in this zone.
            zone.items[robotId]?.contains(x, y)?:false
        }
    }

    override fun locking(robotId: Long, zoneid: Int, other: IShape): Boolean {
        require(zoneid in zonearray.indices)
        val zone = zonearray[zoneid]
        return synchronized(zonearray) {
            zone.items[robotId]?.covers(other)?:false
        }
    }

    override fun lockable(robotId: Long, zoneid: Int, shape: IShape): Boolean {
        require(zoneid in zonearray.indices)
        return synchronized(zonearray) {
            unsafelockable(robotId, zoneid, shape)
        }
    }

    private fun unsafelockable(robotid: Long, zoneid: Int, shape: IShape): Boolean{
        val zone = zonearray[zoneid]

        if(zone.items.isEmpty()) {
            return true
        }

        // Another robot's shape blocks only if it validates, is not this robot's own, and
        // intersects the requested shape.
        return zone.items.all { (key, value) ->
            !value.validate() || key == robotid || !value.intersects(shape) }
    }

    override fun release(robotId: Long) {
        var key: String? = null
        var shape: IShape? = null
        synchronized(zonearray) {
            for (zone in zonearray) {
                // Each pass overwrites shape and key, so the log below reflects only the last zone
                // in zonearray.
                shape = zone.items.remove(robotId)
                key = zone.keys.remove(robotId)
            }
        }


        if (!key.isNullOrBlank()) logRelease(robotId, "robotid=$robotId, key=$key, shape=$shape")
    }

    override fun getblockers(robotid: Long, zoneid: Int, shape: IShape): List<Long> = getblockers(robotid, zoneid, listOf(shape))

    override fun getblockers(robotid: Long, zoneid: Int, shapelist: List<IShape>): List<Long> {
        val zone = zonearray[zoneid]
        val result = synchronized(zonearray) {
            // Unlike unsafelockable, this does not call validate(), so shapes that fail validation
            // still count as blockers.
            zone.items.filter { (key, value) -> key != robotid && shapelist.any { value.intersects(it) } }.keys.toList()
        }
        return result
    }

    override fun getLockingShape(robotId: Long, zoneid: Int): IShape? {
        val zone = zonearray[zoneid]
        val result = synchronized(zonearray) {
            zone.items[robotId]
        }
        return result
    }
}
