package com.galsatec.agvserver.server.safedoor.v1

import com.galsatec.common.Helpers

data class SceneSnapshotV1(
    val sceneid: Long,
    val paused: Boolean, // 场景已经暂停
    val anydisabled: Boolean, // 场景内至少有一个防护装置被禁用
    val anyopened: Boolean, // 场景内至少有一个防护装置已打开
    val timenanos: Long = Helpers.nanos(),
) {
    /** 场景是否可恢复 */
    fun resumable(): Boolean {
        // A set of booleans has at most two elements, but all still needs every condition true.
        // For example, paused=true, anydisabled=false and anyopened=false gives {true}, which is
        // resumable.
        return setOf(
            this.paused, // 已暂停, 才需要恢复
            !this.anydisabled, // 有防护装置被禁用, 百分百恢复不了
            !this.anyopened, // 有防护装置开关, 不能恢复
        ).all { it } // 所有条件满足, 才能恢复
    }
}
