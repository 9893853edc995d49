/*
 * Captures one scene's pause state and its door flags at one moment. resumable() is true only when
 * the scene is paused and no door is disabled, opened or requested.
 */
package com.galsatec.agvserver.server.safedoor.v2

import com.galsatec.common.Helpers

data class SceneSnapshotV2(
    val sceneid: Long,
    val paused: Boolean,
    val anydisabled: Boolean,
    val anyopened: Boolean,
    val anyrequested: Boolean,
    val time: Long = Helpers.now(),
)
{
    // 判断是否可以恢复运行
    fun resumable(): Boolean = arrayOf(paused, anydisabled.not(), anyopened.not(), anyrequested.not()).all{it}
}
