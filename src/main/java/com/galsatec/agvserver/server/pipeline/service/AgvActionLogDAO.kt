/*
 * Reads and inserts agv_action_log rows keyed by robot id, task id and action through the Wood
 * query builder. exists counts matching rows, insert writes one, and ensure chains them as check,
 * insert, then re-check. Blank actions and any thrown Throwable are logged and reported as false,
 * so callers cannot tell an absent row from an unavailable database.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.noear.wood.DataItem

/**
 * agv 行为日志持久层（DAO）。
 * CRUD 走 Wood query 链式调用。
 *
 * 判定逻辑：
 * - DB 不可用抛错且无法判定 → 返回 false，由调用方决定放行或阻塞，不在本层自加保护；
 * - 同 robot_id + task_id + action 已存在 → 视为重复。
 */
object AgvActionLogDAO {

    // 表名与 action 列的最大写入长度
    const val TABLE_NAME = "agv_action_log"
    /**
     * Query and insert both truncate the action to this length, so lookups match what was stored.
     */
    const val MAX_ACTION_LEN = 128

    private fun log(robotId: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    /**
     * 判定数据库中是否已存在同 robot_id + task_id + action 的行为日志。
     * - action 为空白直接返回 false（本层不保护，由调用方决定放行/阻塞）；
     * - DB 不可用抛错则返回 false。
     */
    fun exists(robotId: Long, taskId: Long, action: String): Boolean {
        // A blank action fails exists and insert alike, so ensure returns false for it.
        if (action.isBlank()) {
            existsLog(robotId, "WARNING action is blank")
            return false
        }
        return try {
            val db = IWoodORM.instance().context()
            db.table(TABLE_NAME)
                .whereEq("robot_id", robotId)
                .andEq("task_id", taskId)
                .andEq("action", action.take(MAX_ACTION_LEN))
                .selectCount() > 0L
        } catch (e: Throwable) {
            existsLog(robotId, "WARNING task=$taskId action=$action ${e.message}")
            false
        }
    }

    /** 幂等确保：已存在返回 true；否则插入，插入成功返回 true；插入失败（含唯一冲突竞态）再次查询，存在则返回 true。 */
    fun ensure(robotId: Long, taskId: Long, action: String): Boolean {
        if (exists(robotId, taskId, action)) return true
        if (insert(robotId, taskId, action)) return true
        // The re-check returns true if the row exists by now, for example when another caller
        // inserted it between the first check and this insert.
        return exists(robotId, taskId, action)
    }

    private fun insert(robotId: Long, taskId: Long, action: String): Boolean {
        if (action.isBlank()) {
            insertLog(robotId, "WARNING action is blank, skip insert")
            return false
        }
        return try {
            val db = IWoodORM.instance().context()
            val query = db.table(TABLE_NAME)
            val item = DataItem().apply {
                set("robot_id", robotId)
                set("task_id", taskId)
                set("action", action.take(MAX_ACTION_LEN))
            }
            // The insert's own Boolean result is returned, and exceptions are turned into false
            // below.
            query.insertList(listOf(item))
        } catch (e: Throwable) {
            insertLog(robotId, "WARNING task=$taskId action=$action ${e.message}")
            false
        }
    }

    // 按方法拆分的日志，仅被本类使用
    private fun existsLog(robotId: Long, msg: Any?) = log(robotId, "exists", msg)

    private fun insertLog(robotId: Long, msg: Any?) = log(robotId, "insert", msg)
}
