/*
 * Wraps an RGS call as a retryable request, passing the API name, key, retry and time limits, pool
 * and action to RetryableRequest, and logs to the rgs Influx table.
 */
package com.galsatec.agvserver.server.rgs

import com.galsatec.agvserver.server.autoretry.RetryableRequest
import com.galsatec.agvserver.server.logging.influx.InfluxTable

class RGSRequest(
    api: RGSApi,

    key: String? = null,

    //默认10次重试
    maxretry: Int = 10,

    //默认30秒
    maxseconds: Long = 30,

    //保留给业务区分的pool名
    pool: String = "default",

    action: ()-> Boolean
): RetryableRequest(
    api.name, key, maxretry, maxseconds, pool, action,
) {
    override fun loggingtable() = InfluxTable.rgs
}
