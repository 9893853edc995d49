/*
 * Makes HTTP 500 responses count as non-errors, so RestTemplate returns them instead of throwing;
 * every other status gets the default check.
 */
package com.galsatec.agvserver.server.rgs.shensi

import org.springframework.http.HttpStatus
import org.springframework.http.client.ClientHttpResponse
import org.springframework.web.client.DefaultResponseErrorHandler

object RGSErrorHandler : DefaultResponseErrorHandler() {
    override fun hasError(response: ClientHttpResponse): Boolean {
        return when  (response.statusCode) {
            HttpStatus.INTERNAL_SERVER_ERROR -> false
            else -> super.hasError(response)
        }
    }
}
