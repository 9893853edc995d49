package com.galsatec.agvserver.server.lift

interface ILiftBindingService {

    /**
     * 绑定机器人与电梯
     * @param robotId 机器人ID
     * @param liftNo 电梯编号
     * @return 绑定成功返回 true
     */
    fun bind(robotId: Long, liftNo: Int): Boolean

    /**
     * 解除机器人与电梯的绑定
     * @param robotId 机器人ID
     * @param liftNo 电梯编号
     * @return 解绑成功返回 true
     */
    fun unbind(robotId: Long, liftNo: Int): Boolean

    /**
     * 获取机器人绑定的电梯编号
     * @param robotId 机器人ID
     * @return 绑定的电梯编号
     */
    fun getBoundLift(robotId: Long): Int
}
