/*
 * Holds a dual-depth box move together with the single-row locations it must cooperate with. Its
 * key joins source, destination, box and task id, so an IOSwapBox with the same four values gets
 * the same key.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.ioswap.IOSwapBox

data class OuterBox(
    // 双排深货位
    var src: String? = null,
    var dst: String? = null,
    var box: String? = null,
    var rgsTaskId: Long = 0,
    // 需要协作的单排货位
    var srcOuterBox: String? = null,
    var dstOuterBox: String? = null,
) {
    // 由 src、dst、box、rgsTaskId 组成的 key.
    fun key() = keyOf(src, dst, box, rgsTaskId)

    companion object {
        val EMPTY_OUTER_BOX = OuterBox()

        fun keyOf(box: IOSwapBox) =
            keyOf(box.srcalias, box.dstalias, box.boxcode, box.rgstaskid)

        // A null value is written as text, so keyOf(null, "B", "X", 7) gives "null:B:X:7".
        fun keyOf(src: String?, dst: String?, box: String?, rgsTaskId: Long) =
            "$src:$dst:$box:$rgsTaskId"
    }
}
