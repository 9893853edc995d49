package com.galsatec.agvserver.server.event

/**
 * 终止IO操作行为 事件
 */
data class BeforeEndingIOSwapBoxEvent (
    var cellid:Long=0,
    var zoneid:Long=0,
    var itemid:Long=0,
    var locationid:Long=0,
    /**
     * 箱子深度标记位  0.里层  1.外层
     */
    var depth:Int,
    /**
     * 描述 ： 点位名称
     */
    var cellName:String?=null,
    /**
     * 描述 ： 点位高度
     */
    var height:Double=0.0,
    var aliasname:String?=null,
    /**
     * 描述 ： 取货点位的X坐标
     */
    var posX:Double=0.0,
    /**
     * 描述 ： 取货点位的Y坐标
     */
    var posY:Double=0.0
) {
}
