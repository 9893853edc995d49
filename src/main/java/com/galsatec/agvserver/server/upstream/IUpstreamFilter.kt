package com.galsatec.agvserver.server.upstream

import com.galsatec.agvserver.message.common.ErrorCode

/**
 * 上行消息拦截器。
 *
 * 服务器接收上行请求的时候，可自定义规则对上行数据进行拦截。
 */
interface IUpstreamFilter: Runnable {
    /**
     * 过滤器
     *
     * @return 过滤结果；OK/Continue 继续下一个过滤器，Accepted 结束过滤，其他则拒绝该消息
     */
    fun filter(context: UpstreamContext): ErrorCode
}
