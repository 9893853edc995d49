package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase

data class PickBoxCmd(
    val BoxId:String,
    val BoxCheck:Int = 0,
    val LayerNo:Int = 1,
    // 可选字段
    @Transient
    var cmdno:Long = System.currentTimeMillis(),
    ) : RcsCmdBase( cmdno, PREFIX) {
    companion object{
        val PREFIX = "pick-box"
    }

    /**
     * Prints taskNo instead of cmdno; this text is what gets stored in TaskLog.cmd.
     */
    override fun toString(): String {
        return "PickBoxCmd(TaskNo=$taskNo, BoxId='$BoxId', BoxCheck=$BoxCheck, LayerNo=$LayerNo)"
    }
}
