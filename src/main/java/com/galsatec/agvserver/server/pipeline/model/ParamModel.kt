package com.galsatec.agvserver.server.pipeline.model

/**
 * 步骤参数"元模型"。一个 step 参数可以表现为：
 *  - 单一字面量 value
 *  - 一段脚本 script
 *  - 一组嵌套子参数 fields
 *
 * 字段语义：
 *  - name → 展示名
 *  - code → 参数 key
 */
data class ParamModel(
    var name: String = "",
    var code: String = "",
    /** 脚本。 */
    var script: String? = null,
    /** 字面量。 */
    var value: Any? = null,
    /** 子参数字段。 */
    var fields: List<ParamModel> = emptyList(),
)
