/*
 * Declares the storage operations for box transfers: loading a task's boxes in order, updating one
 * item's status, saving destination cells and merging a later bill into an earlier one. The
 * implementation is fetched from the Spring context.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.magic.MagicHelper

interface IOSwapDataService {

    /**
     * 按顺序装载交互箱体列表
     */
    fun loadboxlist(taskid: Long, boxlist: List<String> = emptyList()): List<IOSwapBox>

    /**
     * 更新账单任务的明细状态
     */
    fun updateBoxStatus(itemid: Long, status: IOBoxStatus): Boolean

    /**
     * 更新目的仓位信息
     */
    fun updateDstCells(boxlist: List<IOSwapBox>)

    /**
     * 合并后续任务出库
     */
    fun mergeLaterBill(robotid: Long, oldbillid: Long, laterbillid: Long): Boolean

    companion object {
        /**
         * Looks the bean up on each call; require throws IllegalArgumentException if getBean
         * returns null.
         */
        fun instance(): IOSwapDataService {
            val service = MagicHelper.springcontext.getBean(IOSwapDataService::class.java)
            require(service != null)
            return service
        }
    }
}
