/*
 * Describes a lift-and-revolve command with lift height, yaw and scan mode, serialized under the
 * keys LiftHigh, RevolveYaw and ScanMode. ScanMode defaults to 0, and the transient cmdno goes
 * with PREFIX to RcsCmdBase instead of into the JSON.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.common.strings.DoubleExtension.format
import com.google.gson.annotations.SerializedName

/*

system task:{
    "ScanMode": 0,
    "LiftHigh": 0,
    "RevolveYaw": 0
}
*/

data class LiftRevolveCmd(@SerializedName("LiftHigh") var liftHigh: Double, @SerializedName("RevolveYaw") val revolveYaw: Double, @SerializedName("ScanMode") val scanMode: Int = 0,
                          @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    override fun toString(): String {
        // Because the data class is final, javaClass.simpleName always yields LiftRevolveCmd here.
        // Both doubles go through the imported format extension with 3 instead of plain
        // interpolation.
        return "${javaClass.simpleName}(" +
                "TaskNo=$taskNo" +
                ", LiftHigh=${liftHigh.format(3)}" +
                ", RevolveYaw=${revolveYaw.format(3)}" +
                ", ScanMode=$scanMode" +
                ")"
    }

    companion object {
        val PREFIX = "lift-revolve"
    }
}
