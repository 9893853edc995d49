/*
 * Declares locks on scene points, each held by one robot id: single and batch lock/unlock,
 * ownership and lockability queries, and all-at-once requests. The companion provides a shared
 * no-op implementation. In it every check returns false, so isLocked and isNotLocked are both
 * false; getLockerId returns 0 and every list is empty.
 */
package com.galsatec.agvserver.server.rcs.service.locking

interface ILockingManager
{
    fun lock(pointId: Long, robotId: Long): Boolean
    fun unlock(pointId: Long, robotId: Long): Boolean
    fun unlock(pointList: List<Long>, robotId: Long): Boolean
    fun isLocked(pointId: Long): Boolean
    fun isLockedBy(pointId: Long, robotId: Long): Boolean
    fun isLockedBy(pointList: List<Long>, robotId: Long): Boolean
    fun isNotLocked(pointId: Long): Boolean
    fun isLockableFor(pointId: Long, robotId: Long): Boolean
    fun isLockableFor(pointList: List<Long>, robotId: Long): Boolean
    // Takes a whole LockingRequest rather than a single point id.
    fun require(r: LockingRequest): Boolean
    // Returns a Long robot id. The no-op implementation returns 0 here.
    fun getLockerId(pointId: Long): Long
    fun getLockingPoints(robotId: Long): List<Long>
    fun getLockedPoints(): List<Long>
    /**
     * 获取robotId的等待锁定的点位列表
     */
    fun getWaitingPoints(robotId: Long): List<Long>

    companion object {
        // Built once and shared: lock, unlock and require always fail, and no point is ever
        // reported as locked or lockable.
        private val Empty: ILockingManager = object : ILockingManager
        {
            override fun lock(pointId: Long, robotId: Long): Boolean = false
            override fun unlock(pointId: Long, robotId: Long): Boolean = false
            override fun unlock(pointList: List<Long>, robotId: Long): Boolean = false
            override fun isLocked(pointId: Long): Boolean = false
            override fun isLockedBy(pointId: Long, robotId: Long): Boolean = false
            override fun isLockedBy(pointList: List<Long>, robotId: Long): Boolean = false
            override fun isNotLocked(pointId: Long): Boolean = false
            override fun isLockableFor(pointId: Long, robotId: Long): Boolean = false
            override fun isLockableFor(pointList: List<Long>, robotId: Long): Boolean = false
            override fun require(r: LockingRequest): Boolean = false
            override fun getLockerId(pointId: Long): Long = 0L
            override fun getLockingPoints(robotId: Long): List<Long> = listOf()
            override fun getLockedPoints(): List<Long> = listOf()
            override fun getWaitingPoints(robotId: Long): List<Long> = listOf()
        }

        // Returns the same shared instance on every call.
        fun getEmpty() = Empty
    }
}
