/*
 * Declares loading a task's cells and saving a scanned box code, and instance() fetches the
 * implementing bean from the Spring context held by MagicHelper.
 */
package com.galsatec.agvserver.server.cellcounting

import com.galsatec.agvserver.server.magic.MagicHelper

interface ICountingDataService {
    /**
     * 获取任务对应的地垛数据
     */
    fun getbytaskid(taskid: Long): List<CountingCell>

    /**
     * 更新箱码
     */
    fun updatecell(taskid: Long, cellid: Long, boxno: String, boxflag: Boolean): Boolean


    companion object {
        fun instance(): ICountingDataService {
            return MagicHelper.springcontext.getBean(ICountingDataService::class.java).let {
                requireNotNull(it)
            }
        }
    }
}
