/*
 * Condition kind fixed to SCRIPT that carries a mutable script string.
 */
package com.galsatec.agvserver.server.pipeline.condition

interface IScriptCondition : ICondition {
    override fun tag(): ConditionTag = ConditionTag.SCRIPT
    var script: String
}
