/*
 * Exposes a Wood DbContext through a Spring bean that instance looks up from ContextService,
 * throwing IllegalArgumentException when no such bean is registered.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.spring.ContextService
import org.noear.wood.DbContext

// interface for wood ORM
interface IWoodORM {

    companion object {
        fun instance(): IWoodORM {
            val x = ContextService.getBean(IWoodORM::class.java)
            require(x != null) { "WARNING IWoodORM bean not found" }
            return x
        }
    }

    fun context(): DbContext
}
