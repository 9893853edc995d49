/*
 * Singleton retryable-request service whose one override sends its logs to the ibox Influx table.
 */
package com.galsatec.agvserver.server.ibox.shensi

import com.galsatec.agvserver.server.autoretry.RetryableRequestService
import com.galsatec.agvserver.server.logging.influx.InfluxTable

object IBOXNotifyService : RetryableRequestService() {
    override fun loggingtable(): InfluxTable {
        return InfluxTable.ibox
    }
}
