/*
 * Holds one robot's per-day counters of run, idle, fault, charge and offline samples, plus the
 * sample length and the total sample count. The counters are mapped to and from a Wood DataItem
 * using snake_case column names. fromDataItem replaces each missing column with a default.
 * toDataItem writes every field back under the same keys.
 */
package com.galsatec.agvserver.server.dailystat

import org.noear.wood.DataItem

class AgvDailyStatus(
    var createDate: String = "",
    var robotId: Long = 0,
    var sampleSeconds: Int = 60,
    var runCount: Long = 0,
    var idleCount: Long = 0,
    var faultCount: Long = 0,
    var chargeCount: Long = 0,
    var offlineCount: Long = 0,
    var sampleCount: Long = 0,
    var updateTime: String? = null,
) {
    companion object {
        /**
         * When a column is absent, the number fields default to 0, the date to "", sampleSeconds
         * to 60 and updateTime to null. sample_seconds is read as a Long and narrowed with
         * toInt().
         */
        fun fromDataItem(item: DataItem): AgvDailyStatus {
            return AgvDailyStatus(
                createDate = item.getString("create_date") ?: "",
                robotId = item.getLong("robot_id") ?: 0L,
                sampleSeconds = (item.getLong("sample_seconds") ?: 60L).toInt(),
                runCount = item.getLong("run_count") ?: 0L,
                idleCount = item.getLong("idle_count") ?: 0L,
                faultCount = item.getLong("fault_count") ?: 0L,
                chargeCount = item.getLong("charge_count") ?: 0L,
                offlineCount = item.getLong("offline_count") ?: 0L,
                sampleCount = item.getLong("sample_count") ?: 0L,
                updateTime = item.getString("update_time"),
            )
        }
    }

    /**
     * Adds the five state counters and leaves out sampleCount. For example, 30+20+5+3+2 gives 60.
     */
    fun sumOfFive(): Long = runCount + idleCount + faultCount + chargeCount + offlineCount

    /**
     * A null updateTime is stored as null, so reading it back gives null again.
     */
    fun toDataItem(): DataItem {
        return DataItem().also {
            it["create_date"] = createDate
            it["robot_id"] = robotId
            it["sample_seconds"] = sampleSeconds
            it["run_count"] = runCount
            it["idle_count"] = idleCount
            it["fault_count"] = faultCount
            it["charge_count"] = chargeCount
            it["offline_count"] = offlineCount
            it["sample_count"] = sampleCount
            it["update_time"] = updateTime
        }
    }
}
