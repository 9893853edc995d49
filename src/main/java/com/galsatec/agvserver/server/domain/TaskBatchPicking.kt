/*
 * Holds one batch-picking step as mutable fields for source and destination location, height, cell
 * and depth, plus box code and layer; the depths default to 1, other numbers to zero.
 */
package com.galsatec.agvserver.server.domain

class TaskBatchPicking {
    var stepId  = 0L
    var taskId  = 0L
    var srcLocId = 0L
    var srcHeight = 0.0
    var dstLocId = 0L
    var dstHeight = 0.0
    var boxCode:String? = null
    var layerNo = 0
    var srccellid = 0L
    var dstcellid = 0L
    var srcdepth = 1
    var dstdepth = 1

    override fun toString(): String {
        return "TaskBatchPicking(stepId=$stepId, taskId=$taskId, srcLocId=$srcLocId, srcHeight=$srcHeight, dstLocId=$dstLocId, dstHeight=$dstHeight, boxCode=$boxCode, layerNo=$layerNo, srcdepth=$srcdepth, dstdepth=$dstdepth)"
    }

    companion object {
        /**
         * One instance made once, so every use of EMPTY shares the same mutable fields.
         */
        val EMPTY = TaskBatchPicking()
    }
}
