/*
 * Compares source depths directly, so depth 1 precedes depth 3, and equal depths tie at zero.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.domain.TaskBatchPicking

class BatchPickingHelperIsTakingPointComparator ()
    : Comparator<TaskBatchPicking> {
    override fun compare(a: TaskBatchPicking, b: TaskBatchPicking): Int {
        //按源深度从浅到深排序
        return compareValues(a.srcdepth, b.srcdepth)
    }
}
