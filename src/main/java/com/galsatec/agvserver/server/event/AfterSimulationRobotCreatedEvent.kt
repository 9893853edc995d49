package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.simulation.SimulationRobot

/**
 * 仿真机器人创建事件
 * */
data class AfterSimulationRobotCreatedEvent(
        var robot: SimulationRobot
)
