/*
 * Defines loading of all config rows; instance() fetches the implementing bean from the Spring
 * context, throwing if the lookup yields null.
 */
package com.galsatec.agvserver.server.sysconfig

import com.galsatec.agvserver.server.magic.MagicHelper

interface ISysConfigDataService {
    fun loadall() : List<SysConfig>

    companion object {
        fun instance() : ISysConfigDataService {
            return MagicHelper.springcontext.getBean(ISysConfigDataService::class.java).let { requireNotNull(it) }
        }
    }
}
