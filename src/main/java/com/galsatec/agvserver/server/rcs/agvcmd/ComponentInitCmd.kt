package com.galsatec.agvserver.server.rcs.agvcmd

import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.google.gson.annotations.SerializedName

// cmdno is handed to the base command and kept out of serialization
data class ComponentInitCmd(@SerializedName("Option") val option: Int = 0, @Transient var cmdno: Long = System.currentTimeMillis())
    : RcsCmdBase(cmdno, PREFIX) {
    /**
     * taskNo comes from the base command; Option is the only field of this class shown in the log
     * line.
     */
    override fun toString(): String {
        return "ComponentInitCmd(TaskNo=$taskNo, Option=$option)"
    }

    companion object {
        val PREFIX = "component-init"
    }
}
