/*
 * Writes info-level log lines tagged as <ClassName.method>, naming the class from the caller
 * object and dropping null messages.
 */
package com.galsatec.agvserver.server.logging.trace

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object TraceLogger {
    val logger: Logger = LoggerFactory.getLogger(this::class.java)

    fun info(from: Any, method: String, msg: Any?) {
        if (logger.isInfoEnabled) {
            msg ?: return
            logger.info("<${from::class.java.simpleName}.${method}> $msg")
        }
    }

}
