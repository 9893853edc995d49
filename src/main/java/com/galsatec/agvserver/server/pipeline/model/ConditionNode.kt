package com.galsatec.agvserver.server.pipeline.model

/**
 * 条件树节点.
 *  - Predefined 按 code 引用预定义条件
 *  - Script 为一段脚本条件
 *  - All / Any / Not 形成逻辑树
 */
sealed class ConditionNode {
    data class Predefined(val code: String) : ConditionNode()
    data class Script(val script: String) : ConditionNode()
    data class All(val items: List<ConditionNode>) : ConditionNode()
    /**
     * Any holds a list of child conditions, so it nests like All and can be wrapped by Not to
     * build deeper trees.
     */
    data class Any(val items: List<ConditionNode>) : ConditionNode()
    data class Not(val item: ConditionNode) : ConditionNode()
}
