/*
 * Carries the payload for a release-box command. The shelf X, Y, Z, the orientation and the box id
 * must be given, while box check, scan, release, return and speed-profile settings fall back to
 * defaults. Gson writes each field under its capitalised SerializedName key. cmdno is transient,
 * so it reaches only the RcsCmdBase constructor. The coordinates, returnMode and profileNo are
 * var, so they can be changed after construction.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.constant.AgvReturnMode
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

/**
 * 放置料箱
 * @param boxId 料箱编号
 * @param shelvePositionX 货架位置X
 * @param shelvePositionY 货架位置Y
 * @param shelvePositionZ 货架位置Z
 * @param shelveOrientation 货架朝向
 * @param boxCheck 是否检测AGV货箱
 * @param scanMode 是否校验货架货箱
 * @param releaseMode 放置方式
 * @param returnMode 任务结束后AGV到达位置后的行为
 * @param profileNo AGV移行速度模式
 */
data class ReleaseBoxCmd(
    @SerializedName("ShelvePositionX") var shelvePositionX: Double,
    @SerializedName("ShelvePositionY") var shelvePositionY: Double,
    @SerializedName("ShelvePositionZ") var shelvePositionZ: Double,
    @SerializedName("ShelveOrientation") val shelveOrientation: Int,
    @SerializedName("BoxId") val boxId: String,
    @SerializedName("BoxCheck") val boxCheck: Int = 0,
    @SerializedName("ScanMode") val scanMode: Int = 1,
    @SerializedName("ReleaseMode") val releaseMode: Int = 1,
    @SerializedName("ReturnMode") var returnMode: Int = AgvReturnMode.DEFAULT.code,
    @SerializedName("ProfileNo") var profileNo: Int = 0,
    @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    /**
     * Passed to the base constructor as this command's kind and shared by every instance.
     */
    companion object {
        val PREFIX = "release-box"
    }

    /**
     * Replaces the generated data-class text with the wire key names and quotes BoxId, so an empty
     * or space-padded id stays visible in logs.
     */
    override fun toString(): String {
        return "ReleaseBoxCmd(TaskNo=${taskNo}" +
                ",ShelvePositionX=$shelvePositionX, " +
                "ShelvePositionY=$shelvePositionY, " +
                "ShelvePositionZ=$shelvePositionZ, " +
                "ShelveOrientation=$shelveOrientation, " +
                "BoxId='$boxId', " +
                "BoxCheck=$boxCheck, " +
                "ScanMode=$scanMode, " +
                "ReleaseMode=$releaseMode, " +
                "ProfileNo=$profileNo" +
                ")"
    }
}
