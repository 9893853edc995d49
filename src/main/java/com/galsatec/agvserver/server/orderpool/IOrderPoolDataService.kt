/*
 * Declares single-pool lookup and loading of all pools; instance() fetches the implementation bean
 * through MagicHelper.springcontext, failing when none comes back.
 */
package com.galsatec.agvserver.server.orderpool

import com.galsatec.agvserver.server.magic.MagicHelper

interface IOrderPoolDataService {
    fun get(poolid: Long): OrderPool?
    fun loadall(): List<OrderPool>

    companion object {
        fun instance(): IOrderPoolDataService {
            return MagicHelper.springcontext.getBean(IOrderPoolDataService::class.java).let {
                requireNotNull(it)
            }
        }
    }
}
