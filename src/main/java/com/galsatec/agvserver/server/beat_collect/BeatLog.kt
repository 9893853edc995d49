package com.galsatec.agvserver.server.beat_collect

/// 机器人状态采集统计
data class BeatLog(
    // 机器人 ID
    var robotId: Int = 0,
    // 场景 ID
    var sceneId: Int = 0,
    // 采集时间
    var collectDate : String? = "",
    // 累计 agv 状态统计条数
    var totalBeat : Int = 0,
    // 更新时间
    var updateTime : String ? = "",

    // 任务状态统计
    // 空闲状态
    var taskIdle: Int = 0,
    // 忙碌状态
    var taskBusy: Int = 0,

    // 底盘状态统计
    // 前进
    var chasDo: Int = 0,
    // 原地转向
    var chasId: Int = 0,
    // 充电状态
    var chasCh: Int = 0,
    // 异常状态
    var chasEr: Int = 0,
    // 中断状态
    var chasOf: Int = 0,
    // 未知状态
    var chasNa: Int = 0,
    // 碰撞状态
    var chasCb: Int = 0,

    // 顶升状态统计
    // 未知状态
    var liftNa: Int = 0,
    // 空闲状态
    var liftId: Int = 0,
    // 动作状态
    var liftDo: Int = 0,
    // 异常状态
    var liftEr: Int = 0,
    // 碰撞状态
    var liftCb: Int = 0
){
  /**
   * The key is robot, scene and collection date joined by colons, so one robot in one scene gets
   * one entry per collectDate; a null date shows as "null".
   */
  fun key() : String = "$robotId:$sceneId:$collectDate"
}
