package com.galsatec.agvserver.server.dailystat

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.time.DateExtention
import org.noear.wood.DataItem
import org.noear.wood.DbContext
import org.noear.wood.DbTran
import java.time.LocalDateTime

/**
 * 机器人每日状态占比表 (`agv_daily_status`) 的写入 DAO。
 *
 * Agv_daily_status table writer.
 *
 * 按 create_date + robot_id upsert:
 * - 把单天采样计数累加进同一天已存的行 (而非 replace), 该天尚无的行则插入。
 * - 累加非原子 (先读后写)。
 *
 * 写入入口分两种风格:
 * - *fail-safe 入口*: 吞异常, 返回 `Boolean` / 默认值。
 * - *`DbContext` 入口*: 直接传 `DbContext`, 异常直接抛给调用方。
 */
object AgvDailyStatusDAO {
    const val TABLE_NAME = "agv_daily_status"   // 主要表名

    private const val COL_COUNTERS =
        "robot_id,run_count,idle_count,fault_count,charge_count,offline_count,sample_count"

    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, 0, this::class.java.simpleName, method, msg)
    }

    // ====================== fail-safe 入口 ======================

    /**
     * 批量 upsert。空列表立即返回 `true`, DB 异常吞掉返回 `false`。
     *
     * Fail-safe batch upsert.
     */
    fun addAll(items: List<AgvDailyStatusBucket>): Boolean {
        // Skips acquiring a DB context when there is nothing to write.
        if (items.isEmpty()) return true
        return runCatching { addAll(IWoodORM.instance().context(), items) }
            .onFailure { logAddAll("WARNING size=${items.size} ${it.message}") }
            .isSuccess
    }

    // ===================== DbContext 入口 — 抛异常 ======================

    /**
     * 以 `create_date + robot_id` 为键, 把 `items` **累加**进同一天已存的行。
     * 同一份计数必须只提交一次, 否则会被重复累加。
     *
     * Upsert by (`create_date`, `robot_id`); DB exceptions surface to caller.
     */
    fun addAll(db: DbContext, items: List<AgvDailyStatusBucket>) {
        if (items.isEmpty()) return

        // One timestamp per call, so every row inserted or updated in this call carries the same
        // update_time.
        val now = LocalDateTime.now().format(DateExtention.gFormat2Second)
        // Rows are grouped by day so each day needs one select for its existing counters; with a
        // group's robot ids all in one IN list.
        DbTran().execute {
        for ((createDate, group) in items.groupBy { it.createDate }) {
            // 该天已存的计数
            val existing = db.table(TABLE_NAME)
                .whereEq("create_date", createDate)
                .andIn("robot_id", group.map { it.robotId })
                .selectDataList(COL_COUNTERS)
                .associateBy { it.getLong("robot_id") ?: 0L }

            val inserts = ArrayList<DataItem>(group.size)
            // The select above reads without locking, so a concurrent writer between read
            // and update can lose its increments.
                for (b in group) {
                    val old = existing[b.robotId]
                    if (old == null) {
                        // Inserts are collected and written after the updates, in one insertList
                        // per day.
                        inserts += b.toRow(now).toDataItem()   // 该天首次 -> 插入
                    } else {
                        // 该天已存 -> 计数累加, 其余列覆盖为最新
                        db.table(TABLE_NAME)
                            .whereEq("create_date", createDate)
                            .andEq("robot_id", b.robotId)
                            .update {
                                // Each counter is old plus new: a stored 10 with a bucket of 3
                                // becomes 13. A null column counts as 0.
                                it.set("run_count", (old.getLong("run_count") ?: 0L) + b.runCount)
                                it.set("idle_count", (old.getLong("idle_count") ?: 0L) + b.idleCount)
                                it.set("fault_count", (old.getLong("fault_count") ?: 0L) + b.faultCount)
                                it.set("charge_count", (old.getLong("charge_count") ?: 0L) + b.chargeCount)
                                it.set("offline_count", (old.getLong("offline_count") ?: 0L) + b.offlineCount)
                                it.set("sample_count", (old.getLong("sample_count") ?: 0L) + b.sampleCount)
                                // sample_seconds and update_time are overwritten, not summed, so
                                // the row keeps the latest interval.
                                it.set("sample_seconds", b.sampleSeconds)
                                it.set("update_time", now)
                        }
                    }
                }
                // 该 create_date 首次写入的行一次批量 insert
                if (inserts.isNotEmpty()) {
                    db.table(TABLE_NAME).insertList(inserts)
                }
            }
        }
    }

    /**
     * 删除 `create_date < keepFromDate` 的所有行。
     *
     * Fail-safe delete. Returns deleted row count, 0 on failure.
     */
    fun purgeBefore(keepFromDate: String): Int =
        runCatching { purgeBefore(IWoodORM.instance().context(), keepFromDate) }
            .onFailure { logPurgeBefore("WARNING keepFrom=$keepFromDate ${it.message}") }
            .getOrElse { 0 }

    /**
     * 删除 `create_date < keepFromDate` 的所有行 (异常直接抛出)。
     *
     * Exceptions surface to caller.
     */
    fun purgeBefore(db: DbContext, keepFromDate: String): Int =
        db.table(TABLE_NAME).whereLt("create_date", keepFromDate).delete()

    // ====================== Private log shims ========================
    private fun logAddAll(msg: Any) = log("addAll", msg)
    /**
     * Failures log with the method name so the two fail-safe entries can be told apart in the
     * robot table.
     */
    private fun logPurgeBefore(msg: Any) = log("purgeBefore", msg)
}
