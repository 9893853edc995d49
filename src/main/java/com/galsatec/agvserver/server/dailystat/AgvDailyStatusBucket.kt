/*
 * Accumulates one robot's state counters for one date in memory. key() identifies the bucket as
 * "robotId:createDate". Buckets with the same key can be combined with mergeFrom, and toRow turns
 * the totals into an AgvDailyStatus row.
 */
package com.galsatec.agvserver.server.dailystat

class AgvDailyStatusBucket(
    val robotId: Long,
    val createDate: String,
    var sampleSeconds: Int,
) {
    var runCount: Long = 0
    var idleCount: Long = 0
    var faultCount: Long = 0
    var chargeCount: Long = 0
    var offlineCount: Long = 0
    var sampleCount: Long = 0

    fun key(): String = keyOf(robotId, createDate)

    /**
     * Adds each of the six counters from other. Neither the key nor sampleSeconds is compared, and
     * this bucket keeps its own sampleSeconds.
     */
    fun mergeFrom(other: AgvDailyStatusBucket) {
        runCount += other.runCount
        idleCount += other.idleCount
        faultCount += other.faultCount
        chargeCount += other.chargeCount
        offlineCount += other.offlineCount
        sampleCount += other.sampleCount
    }

    /**
     * Copies the totals and stamps them with the updateTime given by the caller.
     */
    fun toRow(updateTime: String): AgvDailyStatus {
        return AgvDailyStatus(
            createDate = createDate,
            robotId = robotId,
            sampleSeconds = sampleSeconds,
            runCount = runCount,
            idleCount = idleCount,
            faultCount = faultCount,
            chargeCount = chargeCount,
            offlineCount = offlineCount,
            sampleCount = sampleCount,
            updateTime = updateTime,
        )
    }

    companion object {
        /**
         * For example, keyOf(3, "d") gives "3:d".
         */
        fun keyOf(robotId: Long, createDate: String): String = "$robotId:$createDate"
    }
}
