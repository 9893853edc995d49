/*
 * Turns a task's jsonext string into a PipelineTaskConfig. It returns null when the string is
 * blank, is not a JSON object, or has no usable templateCode. Each params value is converted with
 * PipelineTemplateParser.jsonToAny.
 */
package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.agvserver.server.pipeline.service.PipelineTemplateParser
import com.google.gson.JsonParser

/**
 * 任务 jsonext 中的 Pipeline 配置，形态为
 * `{"templateCode":"...", "params":{"<参数 code>":<值>, ...}}`。
 * - `templateCode` 必填；缺失、非原始值或为空白时 [of] 返回 null。
 * - `params` 可选；缺失或不是对象时为空表。
 */
data class PipelineTaskConfig(
    val templateCode: String,
    val params: Map<String, Any?> = emptyMap(),
) {
    companion object {
        const val KEY_TEMPLATE_CODE = "templateCode"
        const val KEY_PARAMS = "params"

        fun of(jsonext: String?): PipelineTaskConfig? {
            if (jsonext.isNullOrBlank()) return null
            // runCatching turns malformed JSON, or a root that is not an object (such as an
            // array), into null instead of throwing.
            val root = runCatching { JsonParser.parseString(jsonext).asJsonObject }.getOrNull()
                ?: return null
            // A numeric templateCode such as 42 is accepted as "42"; objects, arrays and JSON null
            // are rejected.
            val templateCode = root.get(KEY_TEMPLATE_CODE)
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.takeIf { it.isNotBlank() }
                ?: return null
            val params: Map<String, Any?> = root.get(KEY_PARAMS)
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.entrySet()
                ?.associate { it.key to PipelineTemplateParser.jsonToAny(it.value) }
                ?: emptyMap()
            return PipelineTaskConfig(templateCode = templateCode, params = params)
        }
    }
}
