/*
 * Base for REST controllers: gives subclasses info-level logging tagged with the runtime class
 * name, and reads the client address of the request bound to the current thread via Spring's
 * RequestContextHolder, returning "xxx" when no request is bound or the lookup fails.
 */
package com.galsatec.agvserver.server.restful

import org.slf4j.LoggerFactory
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

// 这是一个设计为Restful控制器使用的基类，提供日志输出和客户端地址获取。
open class RestfulControllerBase {

    private val logger = LoggerFactory.getLogger(this.javaClass.simpleName)

    /**
     * Skips null messages; output looks like <ClassName.method> msg.
     */
    private fun info(method: String, msg: Any?) {
        if (logger.isInfoEnabled && msg != null) {
            logger.info("<${javaClass.simpleName}.${method}> $msg")
        }
    }

    // 类名
    val mClassName = javaClass.simpleName

    fun debug(msg: Any?) {
        info("debug", msg)
    }

    /**
     * Also logs at info level; only the tag differs from debug.
     */
    fun warn(msg: Any?) {
        info("warn", msg)
    }

    // 获得RemoteAddr，失败时返回"xxx"
    fun getRemoteAddr() = runCatching {
        val request = RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes
        request.request.remoteAddr
    }.let {
        if (it.isFailure) {
            warn(it.exceptionOrNull())
            "xxx"
        }
        else it.getOrNull() ?: "xxx"
    }

    // 获得客户端真实IP地址：依次查找代理头，都没有时使用RemoteHost
    val mIPHeaders = arrayOf("X-Real-IP", "X-Forwarded-For", "x-real-ip", "x-forwarded-for")
    /**
     * Header order decides: the first header present wins, and remoteHost is used only when none
     * is.
     */
    fun getRealIP() = runCatching {
        val request = (RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes).request
        for (hd in mIPHeaders) {
            request.getHeader(hd)?.let { return@runCatching it }
        }
        request.remoteHost
    }.let {
        if (it.isFailure) {
            warn(it.exceptionOrNull())
            "xxx"
        }
        else it.getOrNull() ?: "xxx"
    }

    companion object {
        const val UNKNOWN_HOST = "xxx"
    }
}
