package com.galsatec.agvserver.server.boot

/**
 * @brief 单个服务的启动耗时与是否失败
 */
class ServiceCost(val name: String, val costMs: Long, val failed: Boolean)
