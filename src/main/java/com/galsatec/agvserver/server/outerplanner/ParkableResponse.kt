package com.galsatec.agvserver.server.outerplanner

import com.google.gson.annotations.SerializedName

/**
 * 判断位置是否可停放响应数据模型
 */
data class ParkableResponse(
    @SerializedName(value = "code", alternate = ["Code"])
    var code: Int = 0,
    @SerializedName(value = "parkable", alternate = ["Parkable"])
    var parkable: Boolean = true,
    @SerializedName(value = "message", alternate = ["Message"])
    var message: String? = null,
    @SerializedName(value = "reason", alternate = ["Reason"])
    var reason: String? = null,
    @SerializedName(value = "timestamp", alternate = ["Timestamp"])
    var timestamp: Long = 0L,
    @SerializedName(value = "agentId", alternate = ["AgentId"])
    var agentId: Int = 0
)
