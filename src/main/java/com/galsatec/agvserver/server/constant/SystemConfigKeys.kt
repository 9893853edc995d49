/*
 * Enum of system configuration keys, each carrying its stored key string.
 */
package com.galsatec.agvserver.server.constant

/**
 * 系统配置Key
 */
enum class SystemConfigKeys(val code: String)
{
    appcode("appcode"),
    admintoken("admintoken"),
    NetworkAlarmConfig("NetworkAlarmConfig"), //网络异常报警配置
}
