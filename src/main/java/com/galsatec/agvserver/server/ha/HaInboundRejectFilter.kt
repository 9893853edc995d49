/*
 * Servlet filter whose doFilter passes every request and response unchanged to the next chain
 * element; the class is open, so a subclass can override it.
 */
package com.galsatec.agvserver.server.ha

import java.io.IOException
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletException
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse

open class HaInboundRejectFilter : Filter {
    companion object { const val MSG = "系统主备切换中，请稍后重试" }

    @Throws(IOException::class, ServletException::class)
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        chain.doFilter(request, response)
    }
}
