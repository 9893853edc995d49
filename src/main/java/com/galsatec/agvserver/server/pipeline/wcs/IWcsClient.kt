/*
 * Asynchronous request and confirm calls to a WCS endpoint, each reporting its outcome through
 * onResult.
 */
package com.galsatec.agvserver.server.pipeline.wcs

interface IWcsClient {
    fun requestAsync(
        url: String,
        appcode: String?,
        request: WcsBoxRequest,
        onResult: (WcsCallResult) -> Unit,
    )

    fun confirmAsync(
        url: String,
        appcode: String?,
        request: WcsBoxRequest,
        onResult: (WcsCallResult) -> Unit,
    )
}
