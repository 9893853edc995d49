package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import org.springframework.expression.spel.support.StandardEvaluationContext

/**
 * SpEL 内置变量码注册表(单一真相源)
 *
 * 条件与载荷均基于 [StandardEvaluationContext] 求值,本注册表即该上下文中根变量码的唯一权威清单。
 *
 * 命名规则:**禁止只用首字母缩写**,码名一律为完整语义英文(如 `WcsTakingResult` 而非
 * `WcsTR`),大小写敏感。新增变量时只改此处(IVariable 实现 + [ALL])。
 *
 * code() 须为 ASCII 标识符(字母/下划线/`$` 开头,字母/数字/下划线/`$`)。
 */
object VariableRegistry {
    val ALL: List<IVariable> = listOf(
        RobotInfoVariable,
        RobotStateVariable,
        LastActionVariable,
        VarsVariable,

        WaybillVariable,
        TakableBoxListVariable,
        PuttableBoxListVariable,
        TakingTargetVariable,
        PuttingTargetVariable,
        TakingNotifyTargetVariable,
        PuttingNotifyTargetVariable,
        LiftBoxVariable,
        FirstEmptyLayerIndexVariable,
        TakingCellAliasVariable,
        StationIoValueVariable,
        WcsTakingResultVariable,
        WcsPuttingResultVariable,
    )
    const val TEMPLATE_PARAMS_CODE = "PARAMS"
    const val TEMPLATE_PARAMS_ALIAS = "tpl"
    const val CONFIG_CODE = "CONFIG"
    const val CONFIG_ALIAS = "cfg"

    /**
     *  先注入内置变量,再注入 `extraVars`(含补齐的内置别名),同名时后者覆盖前者
     */
    fun newContext(robot: SmartAgv2403, extraVars: Map<String, Any?> = emptyMap()): StandardEvaluationContext {
        val ctx = StandardEvaluationContext()
        inject(ctx, robot)
        withBuiltinAliases(extraVars).forEach { (k, v) -> ctx.setVariable(k, v) }
        return ctx
    }

    /**
     * `PARAMS`/`tpl` 与 `CONFIG`/`cfg` 互为别名:任一存在时(码优先于别名),两者都指向同一值。
     */
    private fun withBuiltinAliases(extraVars: Map<String, Any?>): Map<String, Any?> {
        if (extraVars.isEmpty()) return extraVars

        val out = LinkedHashMap<String, Any?>(extraVars)
        val params = extraVars[TEMPLATE_PARAMS_CODE] ?: extraVars[TEMPLATE_PARAMS_ALIAS]
        if (params != null) {
            out[TEMPLATE_PARAMS_CODE] = params
            out[TEMPLATE_PARAMS_ALIAS] = params
        }

        val config = extraVars[CONFIG_CODE] ?: extraVars[CONFIG_ALIAS]
        if (config != null) {
            out[CONFIG_CODE] = config
            out[CONFIG_ALIAS] = config
        }
        return out
    }
    /**
     * 将内置变量注入上下文
     */
    private fun inject(ctx: StandardEvaluationContext, robot: SmartAgv2403) {
        ALL.forEach { ctx.setVariable(it.code(), it.eval(robot)) }

    }
    /**
     * 检查"重复变量码"
     */
    fun duplicatedCodes(): List<String> {
        val codes = ALL.map { it.code() } + listOf(
            TEMPLATE_PARAMS_CODE,
            TEMPLATE_PARAMS_ALIAS,
            CONFIG_CODE,
            CONFIG_ALIAS
        )
        return codes.groupingBy { it }.eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
    }

    /**
     *   检查"非法变量码"(非 ASCII 标识符 ⇒ SpEL 无法作为变量名引用)
     */
    fun invalidCodes(): List<String> =
        ALL.map { it.code() }.filterNot { it.isAsciiIdentifier() }.distinct().sorted()

    /**
     * 判断是否是 ASCII 标识符
     */
    private fun String.isAsciiIdentifier(): Boolean {
        if (isEmpty()) return false
        val first = this[0]
        if (!(first in 'a'..'z' || first in 'A'..'Z' || first == '_' || first == '$')) return false
        return all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '$' }
    }
}
