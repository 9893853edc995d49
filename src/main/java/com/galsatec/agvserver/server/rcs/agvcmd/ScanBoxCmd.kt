package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

/**
 * 货架料箱扫码
 */
class ScanBoxCmd(val cmdno: Long, val ShelvePositionX: Double,
                 val ShelvePositionY: Double,
                 val ShelvePositionZ: Double,
                 val ShelveOrientation: Int) : RcsCmdBase(cmdno, PREFIX) {
    /**
     * cmdno has no default here, so callers must supply it. As a plain class, it gets no generated
     * equals or copy.
     */
    companion object {
        val PREFIX = "scan-box"
    }

    override fun toString(): String {
        return "ScanBoxCmd(cmdno=$cmdno, ShelvePositionX=$ShelvePositionX, ShelvePositionY=$ShelvePositionY, ShelvePositionZ=$ShelvePositionZ, ShelveOrientation=$ShelveOrientation)"
    }
}
