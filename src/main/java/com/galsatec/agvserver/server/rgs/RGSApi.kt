/*
 * Names each remote RGS endpoint; RGSApiConfig.get maps every constant to its path through a when
 * with no else, so a new constant needs a branch there.
 */
package com.galsatec.agvserver.server.rgs

enum class RGSApi {
    /**
     * 绑定容器到库位
     */
    BindContainer2Location,

    /**
     * 移除绑定
     */
    RemoveContainer2Location,
    /**
     * 更新任务状态
     */
    UpdateTaskStatus,
    /**
     * 检测租户是否可用
     */
    IsTenantAvailable,
    /**
     * 认证登录API
     */
    Authenticate,
    /**
     * 获取可用的中转库位
     */
    GetTransferLocations,
    /**
     * 获取灯架的空储位
     */
    GetLightRackEmptyLocations,
}
