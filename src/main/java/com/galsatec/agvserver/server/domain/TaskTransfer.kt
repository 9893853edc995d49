/*
 * Represents a transfer task loaded from the task_transfer table through IWoodORM, together with
 * the names of its source and destination locations. getByTaskID first checks a shared Guava cache
 * whose entries expire ten minutes after writing, and queries the database only on a miss. A
 * loaded task can be turned into an IOSwapBox. Its source and destination location ids can also be
 * looked up in a SceneModel to build CellInfo objects.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

class TaskTransfer {
    var taskId: Long = 0
    var srcLocId: Long = 0
    var dstLocId: Long = 0
    var srcSceneId: Long = 0
    var dstSceneId: Long = 0
    var orderNo: String? = null
    var checkFlag: Boolean = false
    var createTime: LocalDateTime? = null
    var updateTime: LocalDateTime? = null
    var srcAliasName: String? = null
    var dstAliasName: String? = null
    var shelfCode: String? = null
    var shelfId: Long = 0
    var withLift: Int = 0
    var parentTaskId: Long = 0
    var wmsTaskId: String? = null
    var emptyFlag: Boolean = false
    var boxSpec: String? = null

    override fun toString(): String {
        return "TaskTransfer(taskId=$taskId, srcLocId=$srcLocId, dstLocId=$dstLocId, srcSceneId=$srcSceneId, dstSceneId=$dstSceneId, checkFlag=$checkFlag, createTime=$createTime, updateTime=$updateTime, srcAliasName=$srcAliasName, dstAliasName=$dstAliasName, shelfCode=$shelfCode, shelfId=$shelfId, withLift=$withLift, parentTaskId=$parentTaskId, wmsTaskId=$wmsTaskId, emptyFlag=$emptyFlag, boxSpec=$boxSpec)"
    }

    /**
     * Copies the task into a new box, with shelfCode becoming the box code and the location ids
     * becoming the source and destination point ids.
     */
    fun toBox(): IOSwapBox {
        return IOSwapBox().also {
            it.boxcode = shelfCode
            it.taskid = taskId
            // A null or non-numeric wmsTaskId gives 0, so "123" becomes 123 and "A12" becomes 0.
            it.rgstaskid = wmsTaskId?.toLongOrNull() ?: 0L
            it.boxspec = boxSpec
            it.emptyflag = emptyFlag
            it.srcpointid = srcLocId
            it.dstpointid = dstLocId
            it.srcalias = srcAliasName
            it.dstalias = dstAliasName
        }
    }

    /**
     * Returns null when the scene has no point for srcLocId. Otherwise the cell takes the point's
     * id, names and coordinates, and the scene's id.
     */
    fun getSrcCell(scene: SceneModel): CellInfo? {
        return scene.pointOf(srcLocId)?.let { src ->
            CellInfo().also {
                it.cellid = src.pointId
                it.cellname = src.pointname
                it.aliasname = src.aliasName
                it.sceneid = scene.sceneid
                it.posx = src.x
                it.posy = src.y
            }
        }

    }

    /**
     * Follows the same steps as getSrcCell, but uses dstLocId.
     */
    fun getDstCell(scene: SceneModel): CellInfo? {
        return scene.pointOf(dstLocId)?.let { dst ->
            CellInfo().also {
                it.cellid = dst.pointId
                it.cellname = dst.pointname
                it.aliasname = dst.aliasName
                it.sceneid = scene.sceneid
                it.posx = dst.x
                it.posy = dst.y
            }
        }
    }

    companion object {
        // Loaded tasks are kept for ten minutes after being cached
        val gTaskCache: Cache<Long, TaskTransfer> =
            CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()
        /**
         * On a cache miss, the inner joins with map_location mean that a task whose source or
         * destination location has no matching row returns null. Only tasks that are found get
         * cached, so a missing task is queried again on every call. A hit returns the same cached
         * instance to every caller, so changes made to it are seen by all callers until the entry
         * expires.
         */
        fun getByTaskID(taskId: Long): TaskTransfer? {
            return gTaskCache.getIfPresent(taskId) ?: IWoodORM.instance().context().let { db ->
                db
                    .table("task_transfer t")
                    .innerJoin("map_location s").on("s.location_id=t.src_loc_id")
                    .innerJoin("map_location d").on("d.location_id=t.dst_loc_id")
                    .whereEq("t.task_id", taskId)
                    .selectList(
                        "t.*, s.location_name as src_alias_name, d.location_name as dst_alias_name",
                        TaskTransfer::class.java
                    )
                    .firstOrNull()?.also {
                        gTaskCache.put(taskId, it)
                    }
            }
        }

    }

}
