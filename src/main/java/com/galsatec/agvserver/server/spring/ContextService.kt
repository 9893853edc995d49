/*
 * Holds the application context in a process-wide singleton and offers bean and environment
 * lookups that return null until the setter has run, which ready() reports.
 */
package com.galsatec.agvserver.server.spring

import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationContext

object ContextService {
    private val logger= LoggerFactory.getLogger(ContextService::class.java)

    /**
     * Volatile so a context set on the Spring startup thread is visible to other threads reading
     * it later.
     */
    @Volatile
    var context: ApplicationContext?= null
        set(value) {
            field = value
            log("setContext $value")
        }

    fun log(msg:Any?)= logger.run{
        if (isInfoEnabled && msg != null) info("<${this@ContextService::class.java.simpleName}> $msg")
    }

    fun getBean(name:String) = context?.getBean(name)
    fun <T> getBean(clazz: Class<T>): T? = context?.getBean(clazz)
    fun <T> getBean(name:String, clazz: Class<T>): T? = context?.getBean(name, clazz)

    fun environment() = context?.environment

    fun ready() = environment() != null
}
