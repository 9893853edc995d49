/*
 * Running it raises afterrun; afterrunthen_registerbean stores this object in MagicHelper.beans
 * under its simple class name, "DebugPlanningService".
 */
package com.galsatec.agvserver.server.rcs.service.debug

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.eventing.EventHelper

/**
 *  A debug ground for planning module
 */
object DebugPlanningService : Runnable {

    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    override fun run() {
        raise("afterrun")
    }

    fun afterrunthen_registerbean() {
        MagicHelper.beans[this::class.java.simpleName] = this
    }

}
