/*
 * Declares loading a task's steps. instance() fetches the Spring bean from
 * MagicHelper.springcontext on every call, as BatchPickingTaskStore does on misses.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.domain.TaskBatchPicking
import com.galsatec.agvserver.server.magic.MagicHelper

interface IBatchPickingDAO {
    fun listByTaskID(taskId:Long): List<TaskBatchPicking>

    companion object {
        fun instance(): IBatchPickingDAO = requireNotNull(MagicHelper.springcontext.getBean(IBatchPickingDAO::class.java)) {
            "expecting IBatchPickingDAO.instance() != null"
        }
    }
}
