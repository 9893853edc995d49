/*
 * Retryable request that takes its name from the given IBOXApi and logs to the ibox Influx table.
 */
package com.galsatec.agvserver.server.ibox.shensi

import com.galsatec.agvserver.server.autoretry.RetryableRequest
import com.galsatec.agvserver.server.ibox.IBOXApi
import com.galsatec.agvserver.server.logging.influx.InfluxTable

/**
 * Defaults are maxretry 20 and maxseconds 30; these, the key, pool and action go unchanged to
 * RetryableRequest.
 */
class IBOXRequest(
    api: IBOXApi,
    pool: String,
    key: String? = null,
    maxretry: Int = 20,
    maxseconds: Long = 30,
    action: () -> Boolean,
) : RetryableRequest(api.name, key, maxretry, maxseconds, pool, action) {
    override fun loggingtable(): InfluxTable {
        return InfluxTable.ibox
    }

}
