/*
 * Walks a tree of config nodes in two ways. flatten builds an insertion-ordered map from dotted
 * code paths to leaf values, recursing into groups. validate recursively collects messages for
 * blank codes and for codes repeated among siblings, reporting a level's nested problems before
 * that level's own duplicates.
 */
package com.galsatec.agvserver.server.pipeline.config

/**
 * 配置树操作工具：
 *  - flatten(tree): 原始点路径 → 值
 *  - validate(tree): 配置自检（重复 code、空 code 等）
 */
object ConfigTree {

    /** 扁平化为“原始点路径 → 值” */
    fun flatten(nodes: List<IConfigNode>): Map<String, Any?> =
        LinkedHashMap<String, Any?>().apply { nodes.forEach { flattenWalk(this, "", it) } }

    /** 配置自检：返回问题列表（空=无问题） */
    fun validate(nodes: List<IConfigNode>): List<String> = buildList {
        // 逐层检查
        fun walk(list: List<IConfigNode>, path: String) {
            // 1) 空白 code
            list.forEach { n ->
                val here = if (path.isEmpty()) n.code else "$path.${n.code}"
                // The reported path is the parent's, since this node's own code is blank.
                if (n.code.isBlank()) add("config node code is blank (path=${path} name=${n.name})")
                if (n is IConfigNode.Group) walk(n.children, here)
            }
            // 2) 同级重复 code
            list.map { it.code }
                .filter { it.isNotBlank() }
                .groupingBy { it }
                .eachCount()
                .filter { it.value > 1 }
                .keys
                .sorted() // 提供稳定顺序
                .forEach { code -> add("config duplicated node code=$code under ${path.ifEmpty { "<root>" }}") }
        }
        walk(nodes, "")
    }

    private fun flattenWalk(out: LinkedHashMap<String, Any?>, prefix: String, node: IConfigNode) {
        // A leaf c under group b under group a yields key "a.b.c"; a repeated path overwrites the
        // earlier value in the map.
        val path = if (prefix.isEmpty()) node.code else "$prefix.${node.code}"
        when (node) {
            is IConfigNode.Leaf  -> out[path] = node.value
            is IConfigNode.Group -> node.children.forEach { flattenWalk(out, path, it) }
        }
    }
}
