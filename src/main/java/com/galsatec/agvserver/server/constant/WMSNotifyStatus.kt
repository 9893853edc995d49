package com.galsatec.agvserver.server.constant

/**
 * Lifecycle states of a WMS notification.
 */
enum class WMSNotifyStatus {
    UNKNOWN, //未知
    EXECUTING,//执行中
    COMPLETE,//完成
    CANCEL,// 取消
    ACCEPTED; //确认接收
}
