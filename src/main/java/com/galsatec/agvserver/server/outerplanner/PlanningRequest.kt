package com.galsatec.agvserver.server.outerplanner

/**
 * 路径规划请求数据模型
 */
data class PlanningRequest(
    val sceneId: Int = 0,
    val agentId: Int = 0,
    val modelId: Int = 0,
    val agents: List<AgentState> = emptyList(),
    val parkOnly: Boolean = false,
    var denialAreaList: List<DenialAreaPayload>? = null
)
