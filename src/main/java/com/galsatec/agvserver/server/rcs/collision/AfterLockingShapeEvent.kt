package com.galsatec.agvserver.server.rcs.collision

/**
 * 紧跟在某车加锁成功后发布/处理的事件
 * @param robotid 哪辆车
 * @param zoneid IShape属于哪个区域
 * @param key IShape加锁的key
 * @param shape IShape
 * @param cancelled 是否中断了lock操作，lock()返回结果是false
 */
data class AfterLockingShapeEvent(
  val robotid: Long,
  val zoneid: Int,
  val key: String,
  val shape: IShape,
  var cancelled: Boolean = false
)
