/*
 * Hands the Spring application context to the ContextService singleton once Spring creates this
 * component, so code outside bean injection can look beans up.
 */
package com.galsatec.agvserver.server.spring

import org.springframework.beans.BeansException
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

@Component
class ApplicationContextAwareImpl : ApplicationContextAware {
    @Throws(BeansException::class)
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        ContextService.context= applicationContext
    }
}
