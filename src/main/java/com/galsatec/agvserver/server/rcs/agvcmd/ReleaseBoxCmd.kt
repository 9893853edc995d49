package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.constant.AgvReturnMode
import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * 放置料箱
 * @param BoxId 料箱编号
 * @param ShelvePositionX 货架位置X
 * @param ShelvePositionY 货架位置Y
 * @param ShelvePositionZ 货架位置Z
 * @param ShelveOrientation 货架朝向
 * @param BoxCheck 是否检测AGV货箱
 * @param ScanMode 是否校验货架货箱
 * @param ReleaseMode 放置方式
 * @param ReturnMode 任务结束后AGV到达位置后的行为
 * @param ProfileNo AGV移行速度模式
 */
data class ReleaseBoxCmd(
    var ShelvePositionX: Double,
    var ShelvePositionY: Double,
    var ShelvePositionZ: Double,
    val ShelveOrientation: Int,
    val BoxId: String,
    val BoxCheck: Int = 0,
    val ScanMode: Int = 1,
    val ReleaseMode: Int = 1,
    var ReturnMode: Int = AgvReturnMode.DEFAULT.getCode(),
    var ProfileNo: Int = 0,
    @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    /**
     * PREFIX is passed to RcsCmdBase with cmdno. ReturnMode defaults to the code of
     * AgvReturnMode.DEFAULT, and BoxCheck, ScanMode and ReleaseMode default to 0, 1 and 1.
     */
    companion object {
        val PREFIX = "release-box"
    }

    /**
     * cmdno and ReturnMode are left out of this text, and TaskNo comes from the base class.
     */
    override fun toString(): String {
        return "ReleaseBoxCmd(TaskNo=${getTaskNo()}" +
                ",ShelvePositionX=$ShelvePositionX, " +
                "ShelvePositionY=$ShelvePositionY, " +
                "ShelvePositionZ=$ShelvePositionZ, " +
                "ShelveOrientation=$ShelveOrientation, " +
                "BoxId='$BoxId', " +
                "BoxCheck=$BoxCheck, " +
                "ScanMode=$ScanMode, " +
                "ReleaseMode=$ReleaseMode, " +
                "ProfileNo=$ProfileNo" +
                ")"
    }
}
