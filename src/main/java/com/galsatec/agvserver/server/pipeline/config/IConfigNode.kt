/*
 * Declares the config tree as a sealed hierarchy: a Group carries only child nodes, while a Leaf
 * carries a value plus a type string that defaults to "string".
 */
package com.galsatec.agvserver.server.pipeline.config

/**
 * 工序配置的声明树。叶子承载值与值类型，分组承载 code + 展示 name。
 */
sealed class IConfigNode {
    /**
     * Both subclasses must supply code; name defaults to empty.
     */
    abstract val code: String
    abstract val name: String

    /** 分组节点：仅承载子树，自身不持有值。 */
    data class Group(
        override val code: String,
        override val name: String = "",
        val children: List<IConfigNode> = emptyList(),
    ) : IConfigNode()

    /**
     * 叶子节点：value 是该字段的值，type 是值的类型（默认 "string"）。
     */
    data class Leaf(
        override val code: String,
        override val name: String = "",
        val type: String = "string",
        val value: Any? = null,
    ) : IConfigNode()
}
