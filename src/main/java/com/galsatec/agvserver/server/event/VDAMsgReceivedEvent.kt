package com.galsatec.agvserver.server.event

/**
 * VDA 总线消息
 *
 * @property topic 消息主题
 * @property messageType 消息类型
 * @property payload 负载
 * @property robotId 机器人id
 * @property manufacturer 厂商id
 * @property serialNumber 序列号
 * @property version 版本号
 */
data class VDAMsgReceivedEvent(
    val topic: String,
    val messageType: String,
    val payload: String,
    val robotId: Long,
    val manufacturer: String,
    val serialNumber: String,
    val version: String
)
