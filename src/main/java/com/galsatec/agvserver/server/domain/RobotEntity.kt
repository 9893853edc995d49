/*
 * Holds a robot's stored record with defaults for every field, and converts it into a RobotInfo.
 * The conversion copies most fields unchanged but widens the chassis length and width by paddings
 * from RCSEnv, fills a missing VDA version with a fixed default and turns the tray-rotate text
 * into a boolean.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.env.RCSEnv

data class RobotEntity(
    var robotId: Long = 0,
    var robotSn: String? = null,
    var robotName: String? = null,
    var modelId: Int = 0,
    var modelName: String? = null,
    var productionDate: String? = null,
    var qaPerson: String? = null,
    var remark: String? = null,
    var creatorId: Long = 0,
    var createTime: String? = null,
    var updatorId: Long = 0,
    var updateTime: String? = null,
    var sceneId: Long = 0,
    var minBattery: Long = 0,
    var maxSpeed: Long = 0,
    var chasLength: Double = 0.0,
    var chasWidth: Double = 0.0,
    var chasRadius: Double = 0.0,
    var radarLength: Double = 0.0,
    var maxLayer: Int = 5,
    var chargingThreshold: Int = 30,
    var chargingEndThreshold: Int = 80,
    var virtualFlag: Boolean = false,
    var maintenanceFlag: Boolean = false,
    var maintenanceAutoAssist: Boolean = true,
    var vdaEnabled: Boolean = false,
    var vdaManufacturer: String? = null,
    var vdaVersion: String? = null,
    var vdaTrayRotate: String? = null,
    var sideMoveEnabled: Boolean = false
) {
    /**
     * Input is trimmed and lowercased first, so null, blank or whitespace-only text counts as
     * true, and " Y " becomes "y" and gives true; "yes", "0" or any other text gives false.
     */
    private fun parseVdaTrayRotate(raw: String?): Boolean {
        return when (raw?.trim()?.lowercase()) {
            null, "", "1", "true", "y" -> true
            else -> false
        }
    }

    /**
     * Builds a new RobotInfo on every call and leaves this entity unchanged, so repeated calls
     * never stack the padding.
     */
    fun toRobotInfo(): RobotInfo {
        val info = RobotInfo()
        info.robotId = robotId
        info.robotSn = robotSn
        info.robotName = robotName
        info.modelId = modelId
        info.modelName = modelName
        info.productionDate = productionDate
        info.qaPerson = qaPerson
        info.remark = remark
        info.creatorId = creatorId
        info.createTime = createTime
        info.updatorId = updatorId
        info.updateTime = updateTime
        info.sceneId = sceneId
        info.minBattery = minBattery
        info.maxSpeed = maxSpeed
        // 车体长宽加上 RCS 配置的外扩余量
        info.chasLength = chasLength + RCSEnv.RCS_AGV_LENGTH_PADDING
        // With a padding of 0.1, a chasWidth of 0.8 becomes 0.9.
        info.chasWidth = chasWidth + RCSEnv.RCS_AGV_WIDTH_PADDING
        // The radius and radar length get no padding.
        info.chasRadius = chasRadius
        info.radarLength = radarLength
        info.maxLayer = maxLayer
        info.chargingThreshold = chargingThreshold
        info.chargingEndThreshold = chargingEndThreshold
        info.virtualFlag = virtualFlag
        info.maintenanceFlag = maintenanceFlag
        info.maintenanceAutoAssist = maintenanceAutoAssist
        info.vdaEnabled = vdaEnabled
        info.vdaManufacturer = vdaManufacturer
        // Only the version gets a default; a null vdaManufacturer stays null.
        info.vdaVersion = vdaVersion ?: "V2.0.0"
        info.vdaTrayRotate = parseVdaTrayRotate(vdaTrayRotate)
        info.sideMoveEnabled = sideMoveEnabled
        return info
    }
}
