/*
 * Declares the persistence calls for pausing map scenes and for reading and writing per-door
 * enable flags.
 */
package com.galsatec.agvserver.server.safedoor.dao

import com.galsatec.agvserver.server.magic.MagicHelper

interface ISafedoorDAO {
    companion object {
        /**
         * Fetches the implementing bean from the Spring context and fails if none is returned.
         */
        fun instance(): ISafedoorDAO =
            MagicHelper.springcontext.getBean(ISafedoorDAO::class.java).let { requireNotNull(it) }
    }

    fun markScenePaused(scenelist: List<Long>, pauseflag: Boolean)

    fun loadSafedoorEnableStates(): List<SafedoorEnableStateEntity>
    fun saveSafedoorEnableState(doorno: Int, enableflag: Boolean)
}
