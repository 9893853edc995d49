/*
 * Data class that describes one charging pole point: its location and map ids and names, its x/y
 * coordinates, and an enabled flag that defaults to true.
 */
package com.galsatec.agvserver.server.autocharging

data class PoleEnablingState(
    /**
     * 充电桩点Id
     */
    var locid:Long = 0L,
    /**
     * 充电桩点名称
     */
    var locname:String?=null,
    /**
     * 充电桩点所属地图Id
     */
    var sceneid:Long = 0L,
    /**
     * 充电桩点所属地图名称
     */
    var scenename:String?=null,
    /**
     * 充电桩点 x坐标
     */
    var posx:Double=0.0,
    /**
     * 充电桩点y坐标
     */
    var posy:Double=0.0,
    /**
     * 充电桩点启用标志
     */
    var enabled:Boolean = true
){

}
