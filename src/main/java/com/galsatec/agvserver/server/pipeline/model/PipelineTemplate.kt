/*
 * Holds a parsed pipeline template and derives parameter views from its params list.
 */
package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.agvserver.server.pipeline.config.IConfigNode

/**
 * 一条 Pipeline 模板的运行态表示。
 */
data class PipelineTemplate(
    var templateCode: String = "",
    var name: String = "",
    var version: Int = 1,
    var taskModel: String? = null,
    var description: String? = null,
    var params: List<TemplateParam> = emptyList(),
    var steps: List<PipelineStep> = emptyList(),
    var ignoredFields: List<String> = emptyList(),
    var config: List<IConfigNode> = emptyList(),
) {
    /**
     * Params whose value is null get no default entry; if two params share a code, the later one
     * wins.
     */
    fun paramDefaults(): Map<String, Any?> =
        params.filter { it.value != null }.associate { it.code to it.value }

    fun requiredParamCodes(): List<String> =
        params.filter { it.required }.map { it.code }

    fun step(id: String): PipelineStep? = steps.firstOrNull { it.id == id }
}
