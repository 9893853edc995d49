package com.galsatec.agvserver.server.vda5050

/**
 * VDA5050 链路日志 `method` 集中定义：分类前缀与固定字符串。
 */
object Vda5050LogMethod {

    // ---------- 前缀 ----------
    /** 状态同步 / Uplink */
    const val P_STATE = "VDAState."
    /** 指令下发 */
    const val P_COMMAND = "VDACommand."
    /** 连接 */
    const val P_CONNECTION = "VDAConnection."
    /** MQTT 收包：再拼 `messageType` 或子帧 */
    const val P_INBOUND = "VDAInbound."

    // ---------- 连接生命周期 ----------
    const val CONNECTION_SUBSCRIBE_NOT_CONNECTED = "subscribeNotConnected"

    /** 拼接前缀与 method */
    fun q(prefix: String, method: String): String = prefix + method
    /** 收包日志路径：`VDAInbound.<messageType>.<method>` */
    fun inbound(messageType: String, method: String): String =
        P_INBOUND + messageType + "." + method
}
