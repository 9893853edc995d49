package com.galsatec.agvserver.server.outerplanner

/**
 * 判断位置是否可停放请求数据模型
 */
data class ParkableRequest(
    var scene_id: Int = 0,                  // 场景ID
    var agent_id: Int = 0,                  // 智能体ID
    var model_id: Int = 0,                  // 型号ID
    var position: PointXY = PointXY.empty(), // 当前位置
    var parking_point: PointXY = PointXY.empty(), // 待检测停放点
    var friends: List<FriendAgent> = emptyList(), // 其他智能体信息
    var denial_area_list: List<DenialAreaPayload> = emptyList() // 屏蔽区域列表
)
