/*
 * Records one pallet weight reading, with its status and creation time, for one robot and task,
 * and builds that pair's storage key.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

data class PalletWeightLog(
    val robotId: Long,
    val taskId: Long,
    val weight: Int,
    val weightStatus: Int,
    val timeMillis: Long = System.currentTimeMillis()
) {
    companion object {
        const val KEY_PREFIX = "PalletWeightLog"
        /**
         * 60 × 60 × 24 = 86,400 seconds, one day.
         */
        const val TTL_SECONDS = 60L * 60L * 24L

        fun redisKey(robotId: Long, taskId: Long) : String {
            return "$KEY_PREFIX:$robotId:$taskId"
        }
    }
}
