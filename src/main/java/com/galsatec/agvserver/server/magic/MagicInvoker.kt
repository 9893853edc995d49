/*
 * Runs magic-api endpoints inside the same process by method and path, using the MagicAPIService
 * bean fetched from the Spring context on each call.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.spring.ContextService
import org.slf4j.LoggerFactory
import org.ssssssss.magicapi.provider.MagicAPIService

object MagicInvoker: IAPIInvoker {

    private val logger = LoggerFactory.getLogger(javaClass.simpleName)
    private fun info(msg: Any?) {
        if(logger.isInfoEnabled) {
            if(msg != null) logger.info("<${javaClass.simpleName}> $msg")
        }
    }

    private val service get() = ContextService.getBean(MagicAPIService::class.java)

    /**
     * Failures are swallowed: a missing service or any exception yields null, with the stack trace
     * logged at info level, so callers cannot tell an error from a null result.
     */
    override fun execute(method: String, path: String, paramMap: Map<String, Any?>): Any? {
        val r = runCatching<Any?> {
            service?.execute(method, path, paramMap)
        }
        if(r.isFailure) {
            info(r.exceptionOrNull()?.stackTraceToString())
        }
        return r.getOrNull()
    }

    override fun get(path: String, paramMap: Map<String, Any?>): Any? {
        return execute("GET", path, paramMap)
    }

    override fun post(path: String, paramMap: Map<String, Any?>): Any? {
        return execute("POST", path, paramMap)
    }
}
