/*
 * Orders steps by destination depth. Negating the depths reverses the ascending compare, so depth
 * 3 (-3) sorts before depth 1 (-1).
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.domain.TaskBatchPicking

class BatchPickingHelperIsPuttingPointComparator ()
    : Comparator<TaskBatchPicking>{
    override fun compare(a: TaskBatchPicking, b: TaskBatchPicking): Int {
        //按目标深度从深到浅排序
        return compareValues(-a.dstdepth, -b.dstdepth)
    }
}
