package com.galsatec.agvserver.server.controlled_zone

/** 进入 / 离开控制区指令类型 */
enum class ZoneAction { unknown, enter, leave }
