/*
 * Condition kind fixed to PREDEFINED, identified by a display name and a code.
 */
package com.galsatec.agvserver.server.pipeline.condition

interface IPredefinedCondition : ICondition {
    override fun tag(): ConditionTag = ConditionTag.PREDEFINED
    fun name(): String
    fun code(): String
}
