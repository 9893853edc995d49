/*
 * Defines the pick-box command. Gson writes boxId, boxCheck and layerNo under the keys BoxId,
 * BoxCheck and LayerNo, while the transient cmdno, which defaults to the current time in
 * milliseconds, goes to RcsCmdBase with PREFIX.
 */
package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

data class PickBoxCmd(
    @SerializedName("BoxId") val boxId:String,
    @SerializedName("BoxCheck") val boxCheck:Int = 0,
    @SerializedName("LayerNo") val layerNo:Int = 1,
    // 可选字段
    @Transient
    var cmdno:Long = System.currentTimeMillis(),
    ) : RcsCmdBase( cmdno, PREFIX) {
    companion object{
        val PREFIX = "pick-box"
    }

    override fun toString(): String {
        return "PickBoxCmd(TaskNo=$taskNo, BoxId='$boxId', BoxCheck=$boxCheck, LayerNo=$layerNo)"
    }
}
