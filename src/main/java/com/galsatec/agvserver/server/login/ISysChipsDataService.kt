/*
 * Supplies the set of authorized chip codes; instance() fetches the implementing bean from the
 * Spring context.
 */
package com.galsatec.agvserver.server.login

import com.galsatec.agvserver.server.magic.MagicHelper

interface ISysChipsDataService {
    fun all(): Set<String>

    companion object {
        fun instance(): ISysChipsDataService {
            return MagicHelper.springcontext.getBean(ISysChipsDataService::class.java).let { requireNotNull(it) }
        }
    }
}
