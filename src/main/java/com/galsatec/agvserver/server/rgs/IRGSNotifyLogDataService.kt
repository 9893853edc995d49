/*
 * Stores RGSNotifyLog records and lists recent failures, bounded by a minute window and a row
 * limit.
 */
package com.galsatec.agvserver.server.rgs

import com.galsatec.agvserver.server.magic.MagicHelper

interface IRGSNotifyLogDataService {
    companion object {
        /**
         * Looks up the Spring bean on every call; a null result fails through requireNotNull.
         */
        fun instance(): IRGSNotifyLogDataService {
            return MagicHelper.springcontext.getBean(IRGSNotifyLogDataService::class.java).let { requireNotNull(it) }
        }
    }

    fun insert(log: RGSNotifyLog)

    fun listRecentFailures(minutes: Int, limit: Int): List<RGSNotifyLog>
}
