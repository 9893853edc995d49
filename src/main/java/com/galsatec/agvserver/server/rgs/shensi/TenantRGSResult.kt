/*
 * Gson model for a tenant query response, holding state and tenantId and accepting several key
 * spellings for each field.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.rgs.BasicRGSResult
import com.google.gson.annotations.SerializedName

/** Tenant information result. */
class TenantRGSResult : BasicRGSResult() {
    @SerializedName(value = "result", alternate = ["Result"]) var result: TenantInfo? = null

    class TenantInfo {
        @SerializedName(value = "state", alternate = ["State"]) var state: Int = 0
        /**
         * If none of the listed spellings is present, the field stays 0.
         */
        @SerializedName(value = "tenantId", alternate = ["tenantid", "tenantID", "tenant_id"]) var tenantId: Int = 0
    }
}
