/*
 * Declares the gate loader and resolves its implementation from the Spring context, throwing
 * IllegalArgumentException when the lookup gives null.
 */
package com.galsatec.agvserver.server.autogate

import com.galsatec.agvserver.server.spring.ContextService

interface IAutogateDAO
{
    fun loadall():List<AutogateEntity>

    companion object
    {
        fun instance(): IAutogateDAO
        {
            val bean=ContextService.getBean(IAutogateDAO::class.java)
            require(bean!=null) { "expecting IAutogateDAO bean" }
            return bean
        }
    }
}
