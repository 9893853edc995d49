package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.pubsub.model.lift.LiftActions
import com.galsatec.agvserver.server.pubsub.model.lift.LiftDoors

/**
 * 电梯呼叫服务接口
 */
interface ILiftCallService {

    /**
     * 请求电梯运动到指定楼层并开启指定门，返回电梯状态。
     * 如果没有可用的状态，则返回null。
     * call调用时通常不用检查发回来的floor和door是否已经达到目标值。
     * 如果此function返回了不为null的ls，可以检查这个盒子是什么状态了。
     */
    fun call(liftNo: Int, floorNo: Int, door: LiftDoors, action: LiftActions): LiftState?
}
