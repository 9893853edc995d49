package com.galsatec.agvserver.server.outerplanner

/**
 * 判断位置是否可停放请求数据模型
 */
data class ParkableV2Request(
    val sceneId: Int = 0,
    val agentId: Int = 0,
    val modelId: Int = 0,
    val agents: List<AgentState> = emptyList(),
    val parkOnly: Boolean = false,
    val parkingPoint: PointXY = PointXY.empty(),
    var denialAreaList: List<DenialAreaPayload>? = null
)
