/*
 * Holds one shared, reassignable IWcsClient that code reads to reach a WCS.
 */
package com.galsatec.agvserver.server.pipeline.wcs

/**
 * WCS 请求网关：主流程与具体客户端解耦的挂接点。默认 [HttpWcsClient]，可替换注入。
 */
object WcsGateway {
    /**
     * Any later read of this field gets whatever client was last assigned.
     */
    var client: IWcsClient = HttpWcsClient
}
