/*
 * Servlet filter on every URL pattern that records each request's remote host in IPContextService
 * before passing the request down the chain.
 */
package com.galsatec.agvserver.server.websocket

import com.galsatec.agvserver.server.core.IPContextService
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpServletRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.annotation.Order

@WebFilter(filterName = "WebsocketIPFilter", urlPatterns = ["/*"])
@Order(1)
class WebsocketIPFilter : Filter {
	private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

	init {
		info("init", "...")
	}

	private fun info(method:String, msg:Any?) {
		// Logs only when info is enabled and msg is non-null, prefixed with the class and method
		// name.
		if (!logger.isInfoEnabled) return
		if (msg !== null) logger.info("<${this.javaClass.simpleName}.$method> $msg")
	}

	override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
		val req = request as HttpServletRequest
		// If remoteHost is null, nothing is recorded, but the chain still runs.
		req.remoteHost?.let { IPContextService.set(it) }
		chain.doFilter(request, response)
	}
}
