/*
 * Describes a requested box move from src to dst, built either from named values or from a loosely
 * typed map.
 */
package com.galsatec.agvserver.server.event

data class BeforeAcceptIOSwapBoxEvent(
    var src: String = "",
    var dst: String = "",
    var box: String = "",
    var rgsTaskId: Long = 0L,
    var sceneid: Long = 0L,
) {

    /**
     * Missing or null map entries become empty strings, and numbers that fail Long parsing become
     * 0L, so "12a" yields 0L.
     */
    constructor(data: Map<String, Any?>) : this(
        data["src"]?.toString() ?: "",
        data["dst"]?.toString() ?: "",
        data["box"]?.toString() ?: "",
        data["rgsTaskId"]?.toString()?.toLongOrNull() ?: 0L,
        data["sceneid"]?.toString()?.toLongOrNull() ?: 0L
    ) {
        this.srcOuterBox = data["srcOuterBox"]?.toString() ?: ""
        this.dstOuterBox = data["dstOuterBox"]?.toString() ?: ""
        this.boxspec = data["boxspec"]?.toString() ?: ""
        // toBoolean is true only for "true" in any case, so "1" or "yes" give false.
        this.emptyFlag = data["emptyFlag"]?.toString()?.toBoolean() ?: false
    }

    /**
     * These four sit outside the primary constructor, so the generated equals, hashCode and copy
     * ignore them.
     */
    var srcOuterBox: String = ""
    var dstOuterBox: String = ""
    var boxspec: String = ""
    var emptyFlag: Boolean = false

    override fun toString(): String {
        return "BeforeAcceptIOSwapBoxEvent(src='$src', dst='$dst', box='$box', rgsTaskId=$rgsTaskId, sceneid=$sceneid, srcOuterBox='$srcOuterBox', dstOuterBox='$dstOuterBox', boxspec='$boxspec', emptyFlag=$emptyFlag)"
    }
}
