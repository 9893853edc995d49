/*
 * Validates a raw upstream message step by step: a size cap, a JSON syntax check, parsing into a
 * Gson object, extracting and parsing the Header node, and then checks on RequestID, Path,
 * Timestamp and TTL. Each failing step returns BadRequest, and most of them also set context.hint.
 * On success the filter overwrites the header's peerID with the connection's own, stores the
 * header and JSON on the context, and returns Continue so that later filters can use them.
 */
package com.galsatec.agvserver.server.upstream

import com.galsatec.agvserver.message.common.CommonHeader
import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.common.Helpers
import com.galsatec.common.json.JsonLib
import com.galsatec.common.strings.isJson
import com.google.gson.JsonObject

/**
 * 上行（来自AGV）电文格式过滤器。
 */
object FormatFilter: IUpstreamFilter {
    /**
     * The cap is compared with String.length, which counts UTF-16 chars rather than encoded bytes.
     */
    private val iMaxContentLength: Int = 8 * Helpers.KB

    /** RequestID 合法性校验正则表达式 */
    private val regRequestID = Regex("^[\\w-_\\.]{1,50}$")

    /**
     * Path 合法性校验正则表达式
     * Path 必须以斜杠开头，只允许字母数字下划线、横线和点号，且至多包含 11 个节点（斜杠分隔）。
     */
    private val regPath = Regex("^/[\\w-_\\.]{1,20}(/[\\w-_\\.]{1,20}){0,10}$")

    /**
     * Activation has no work to do for this filter.
     */
    override fun run() {
    }

    override fun filter(context: UpstreamContext): ErrorCode {
        // 内容限制
        if (context.message.length > iMaxContentLength) {
            context.hint = "content too large"
            return ErrorCode.BadRequest
        }

        // 检查 JSON
        if (!context.message.isJson()) {
            context.hint = "bad JSON"
            return ErrorCode.BadRequest
        }

        // 以下对JSON进行解析
        val result = kotlin.runCatching { JsonLib.toObject(context.message, JsonObject::class.java) }
        // A message that passed isJson but cannot be turned into a JsonObject gets the same hint
        // as a syntax failure.
        if (result.isFailure) {
            context.hint = "bad JSON"
            return ErrorCode.BadRequest
        }

        // A null parse result returns BadRequest without setting any hint.
        val json: JsonObject = result.getOrNull() ?: return ErrorCode.BadRequest
        // A missing Header, a non-object Header, or an unparseable Header all end here with no
        // hint set.
        val header: CommonHeader = parseHeader(json) ?: return ErrorCode.BadRequest

        header.requestID.let {
            if (it.isNullOrBlank()) {
                context.hint = "Header.RequestID required"
                return ErrorCode.BadRequest
            }
            // This allows 1 to 50 word chars, hyphens, underscores or dots. For example,
            // "req-01.a" passes, while "req 01" fails on the space.
            if (!regRequestID.matches(it)) {
                context.hint = "invalid Header.RequestID"
                return ErrorCode.BadRequest
            }
        }

        header.path.let {
            if (it.isNullOrBlank()) {
                context.hint = "Header.Path required"
                return ErrorCode.BadRequest
            }
            // For example, "/agv/status" passes. "agv/status" fails because it lacks the leading
            // slash, and a path with 12 segments fails the segment limit.
            if (!regPath.matches(it)) {
                context.hint = "invalid Header.Path"
                return ErrorCode.BadRequest
            }
        }

        // The timestamp must be strictly positive, whereas the TTL check below accepts zero.
        if (header.timestamp <= 0L) {
            context.hint = "invalid Header.Timestamp"
            return ErrorCode.BadRequest
        }

        if (header.TTL < 0L) {
            context.hint = "invalid Header.TTL"
            return ErrorCode.BadRequest
        }

        // 用连接的 peerID 强制覆盖 header 里的 peerID
        header.peerID = context.peerID

        // JSON 解析成功，并且消息头满足最低要求，已检查 header 里关键项的合法性。
        context.header = header
        // GatewayHeaderFilter, which runs next in UpstreamFilterService's list, reads both json
        // and header from the context.
        context.json = json
        return ErrorCode.Continue
    }


    /**
     * 从 JSON 对象中提取 Header 节点并解析。
     *
     * @param json 完整消息 JSON
     * @return 解析得到的 CommonHeader，若 Header 节点为空或解析失败则返回 null
     */
    fun parseHeader(json: JsonObject): CommonHeader? {
        // An absent Header, or a Header that is present but not an object, yields null.
        val hd = json.get("Header") as? JsonObject ?: return null
        // Exceptions thrown by fromJSON are swallowed and turned into null.
        return runCatching { CommonHeader.fromJSON(hd.toString()) }.getOrNull()
    }
}
