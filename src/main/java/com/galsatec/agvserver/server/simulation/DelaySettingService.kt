/*
 * Supplies simulation timing values for a robot: each getter looks up the first
 * Rule93SimulationDelaySetting cached for the robot's scene id and falls back to the matching
 * default constant when that lookup yields null.
 */
package com.galsatec.agvserver.server.simulation

import com.galsatec.agvserver.server.staticrules.rules.Rule93SimulationDelaySetting

object DelaySettingService {

	val gDefaultLinearAccelation       : Double = 0.4
	val gDefaultLiftSeconds      : Long   = 3
	val gDefaultStorePickSeconds : Long   = 5
	val gDefaultAngleSpeedPerSecond : Double   = 90.0 / 4.0 // 22.5度/秒
	val gDefaultTakingSeconds : Long = 5
	val gDefaultPuttingSeconds : Long = 5

	fun getLinearAcceleration(robot: SimulationRobot): Double = rule93of(robot)?.linear_acceleration ?: gDefaultLinearAccelation

	fun getLiftDelaySeconds(robot: SimulationRobot):      Long = rule93of(robot)?.lift_seconds         ?: gDefaultLiftSeconds

	fun getStorePickSeconds(robot: SimulationRobot):      Long = rule93of(robot)?.store_pick_seconds   ?: gDefaultStorePickSeconds

	fun getAngleSpeed(robot: SimulationRobot):          Double = rule93of(robot)?.angle_speed          ?: gDefaultAngleSpeedPerSecond

	fun getTakingSeconds(robot: SimulationRobot): Long = rule93of(robot)?.take_box_seconds ?: gDefaultTakingSeconds

	fun getPuttingSeconds(robot: SimulationRobot): Long = rule93of(robot)?.put_box_seconds ?: gDefaultPuttingSeconds

	/**
	 * Only the first setting for a scene is used, so any further settings for the same scene have
	 * no effect.
	 */
	fun rule93of(robot: SimulationRobot): Rule93SimulationDelaySetting? = Rule93SimulationDelaySetting.cachedlist.bysceneid(robot.info.sceneId).firstOrNull()
}
