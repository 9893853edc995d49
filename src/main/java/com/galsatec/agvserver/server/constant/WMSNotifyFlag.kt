package com.galsatec.agvserver.server.constant

//计划执行位置
enum class WMSNotifyFlag {
    /**
     * Marks whether a WMS notification is sent after taking or after putting a box.
     */
    AfterTakingBox,//取货后
    AfterPuttingBox,//送货后
}
