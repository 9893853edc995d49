/*
 * Keeps one scene's point locks in a map from point id to robot id, where 0 means free. All reads
 * and writes synchronize on that map. Batch methods call the single-point methods inside the same
 * block, which works because JVM monitors are reentrant. require claims all points of a request or
 * none through tryLockAll, then logs the outcome. getWaitingPoints reads the request queue under
 * the same monitor.
 */
package com.galsatec.agvserver.server.rcs.service.locking

import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.alibaba.druid.util.DaemonThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LockingManager(
    val sceneId: Long) : ILockingManager
{
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass.simpleName)
    // Names the worker thread, tagged with the scene id.
    private val name: String = this.javaClass.simpleName + "-${sceneId}"
    private var bRunFlag: Boolean = false
    // Point id to robot id. unlock writes 0 instead of removing the key, so a freed point can
    // remain as an entry.
    private val locks: MutableMap<Long, Long> = LinkedHashMap()
    // Keyed by robot id, as getWaitingPoints reads it.
    private val mRequestQueue: MutableMap<Long, LockingRequest> = LinkedHashMap()
    private val mWorkerThread: ExecutorService = Executors.newSingleThreadExecutor(DaemonThreadFactory(name))
    private val mRandom: Random = Random(Helpers.now())

    init {
        // Raised from the constructor, before any lock is taken.
        raise("afterInit")
    }

    private fun info(msg: Any?)
    {
        if (logger.isInfoEnabled && msg != null)
            logger.info("<${this.javaClass.simpleName}-${this.sceneId}> $msg")
    }

    private fun raise(e: String, vararg args: Any?)
    {
        EventHelper.raise(this, e, *args)
    }

    override fun lock(pointId: Long, robotId: Long): Boolean
    {
        synchronized(locks) {
            val l = locks[pointId]
            // A held point is never overwritten. With point 5 held by robot 7, lock(5,9) returns
            // false and lock(5,7) returns true.
            if (l != null && l != 0L)
                return l == robotId
            locks[pointId] = robotId
            return true
        }
    }

    override fun unlock(pointId: Long, robotId: Long): Boolean
    {
        synchronized(locks) {
            val l = locks[pointId]
            if (l == null || l != robotId)
                return false
            // Writing 0 keeps the key. lock, isLocked and isLockableFor treat it as free, and
            // getLockedPoints filters it out.
            locks[pointId] = 0
            return true
        }
    }

    override fun unlock(pointList: List<Long>, robotId: Long):Boolean
    {
        synchronized(locks)
        {
            // Ownership of every point is checked before any point is released, so a list partly
            // held by another robot is left unchanged.
            if (!pointList.all {
                    isLockedBy(it, robotId)
                })
                return false
            for (p in pointList) {
                unlock(p, robotId)
            }
            return true
        }
    }

    override fun isLocked(pointId: Long):Boolean
    {
        synchronized(locks) {
            val l = locks[pointId]
            if (l == null || l == 0L)
                return false
            return true
        }
    }

    override fun isLockedBy(pointId: Long, robotId: Long):Boolean
    {
        synchronized(locks) {
            val l = locks[pointId]
            return l != null && l == robotId
        }
    }

    override fun isLockedBy(pointList: List<Long>, robotId: Long):Boolean
    {
        // An empty list counts as held.
        if(pointList.isEmpty()) return true
        synchronized(locks) {
            return pointList.all { isLockedBy(it, robotId) }
        }
    }

    override fun isNotLocked(pointId: Long): Boolean
    {
        return !isLocked(pointId)
    }

    override fun isLockableFor(pointId: Long, robotId: Long):Boolean
    {
        synchronized(locks) {
            val locker = locks[pointId]
            // A point is lockable when it is free (missing or 0) or already held by this robot.
            return !(locker != null && locker != 0L) || locker == robotId
        }
    }

    override fun isLockableFor(pointList: List<Long>, robotId: Long):Boolean
    {
        synchronized(locks) {
            // An empty list is lockable, because all on no elements is true.
            return pointList.all { isLockableFor(it, robotId) }
        }
    }

    override fun require(r: LockingRequest): Boolean
    {
        //一次性锁定全部点位，任一点位不可锁定则全部不锁
        val ret = tryLockAll(r)
        if(!ret)
        {
            // Finds the first point that blocks the request, for the log. If none is found, pt and
            // locker are null.
            val pt = r.pointList.firstOrNull { !isLockableFor(it, r.robotId) }
            val locker = pt?.let { getLockerId(it) }
            info("require, failed locking $r, $pt locked by $locker")
        }else
        {
            info("require, ok locking $r")
        }
        return ret
    }

    private fun tryLockAll(r: LockingRequest):Boolean
    {
        synchronized(locks) {
            if(r.pointList.all {
                    isLockableFor(it, r.robotId)
                })
            {
                // The lockability check and the writes run in one synchronized block, so no other
                // thread can lock a point between them.
                for(p in r.pointList) locks[p] = r.robotId
                return true
            }
            return false
        }
    }

    override fun getLockerId(pointId: Long):Long
    {
        synchronized(locks) {
            // An unknown point and a freed point both report 0.
            return locks[pointId] ?: 0
        }
    }

    override fun getLockingPoints(robotId: Long):List<Long>
    {
        synchronized(locks) {
            // Returned in the map's insertion order.
            return locks.filter { it.value == robotId }.keys.toList()
        }
    }

    override fun getLockedPoints():List<Long>
    {
        synchronized(locks) {
            // Entries with value 0 are excluded, so freed points are not reported.
            return locks.filter { it.value > 0L }.keys.toList()
        }
    }

    override fun getWaitingPoints(robotId: Long): List<Long> {
        synchronized(locks) {
            return mRequestQueue[robotId]?.pointList ?: listOf()
        }
    }
}
