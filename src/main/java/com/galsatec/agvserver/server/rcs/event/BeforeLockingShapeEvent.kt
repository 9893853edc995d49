package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.OptionalLockingShape

/***
 * 申请锁定一个密闭图形
 * @param robotid 指示当前机器人
 * @param key 该locksid锁定的图形唯一标识符,例如某个表面标签码，或某个充电桩id，等.
 * @param shape 密闭图形
 * @param zoneid 安全区域id,用于指示shape存在于那个安全区域
 * @param cancelled 用于取消 放行本次锁定请求
 * @param pluslist 附加锁定项
 */
data class BeforeLockingShapeEvent(
    val robotid:Long,
    val zoneid:Int, //区域ID
    val key:String,
    val shape: IShape, //密闭图形
    var cancelled: Boolean = false,
    var pluslist: MutableList<OptionalLockingShape> = mutableListOf(),
)
