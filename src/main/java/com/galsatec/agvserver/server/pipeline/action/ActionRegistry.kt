/*
 * Holds the fixed list of pipeline actions, indexes it by action code for lookup, and provides
 * checks that report duplicate action codes, codes that break the kebab-case rule, and blank or
 * repeated parameter codes inside each action. selfCheck runs all three checks, logs each
 * non-empty result to the root Influx table, and returns true only when every check comes back
 * empty.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.model.ParamSpec

/**
 * 动作中心注册表。
 */
object ActionRegistry {
    /**
     * The order here matters when codes clash, because byCode keeps the last action with a given
     * code.
     */
    val ALL: List<IAction> = listOf(
        PickTakingTargetAction,
        MoveAction,
        TakeBoxAction,
        StoreBoxAction,
        PickTakingNotifyTargetAction,
        HttpPostAction,
        PickPuttingTargetAction,
        PickBoxAction,
        PutBoxAction,
        PickPuttingNotifyTargetAction,
        EndTaskAction,
        StartChargingAction,
        StopChargingAction,

        ResumeTaskAction,
        VarDeclareAction,
        VarIncAction,
        VarDecAction,
        ModbusReadAction,
        ModbusWriteAction,
        WcsRequestTakingAction,
        WcsRequestPuttingAction,
        WcsConfirmTakingAction,
        WcsConfirmPuttingAction,
    )


    /**
     * associateBy keeps the last element for a repeated key, so find returns the later action and
     * hides the earlier one; duplicatedCodes reports such clashes.
     */
    private val byCode = ALL.associateBy { it.code() }

    /**
     * Lookup is exact and case-sensitive, and an unknown code gives null.
     */
    fun find(code: String): IAction? = byCode[code]

    /**
     * Duplicates are kept, so a repeated code appears more than once here.
     */
    fun codes(): List<String> = ALL.map { it.code() }.sorted()

    /** 返回重复的动作编码，供自检和日志定位。 */
    fun duplicatedCodes(): List<String> {
        // For example, codes [a, b, a] count to {a=2, b=1}, and only a is returned.
        return ALL
            .map { it.code() }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .sorted()
    }

    /** 返回不符合 kebab-case 规则的动作编码。 */
    fun invalidCodes(): List<String> {
        return ALL
            .map { it.code() }
            .filterNot(::isKebabCase)
            .distinct()
            .sorted()
    }

    /**
     * A valid code starts with a lowercase letter, uses only lowercase letters, digits and single
     * dashes, and does not end with a dash. "end-task" passes, "end--task" fails at the second
     * dash, "task-" fails the final check, and "2x" fails on its first character.
     */
    private fun isKebabCase(code: String): Boolean {
        if (code.isEmpty()) return false
        if (code.first() !in 'a'..'z') return false
        var lastWasDash = false
        for (ch in code) {
            when (ch) {
                in 'a'..'z', in '0'..'9' -> lastWasDash = false
                '-' -> {
                    if (lastWasDash) return false
                    lastWasDash = true
                }

                else -> return false
            }
        }
        return !lastWasDash
    }

    /** 返回重复或缺失的参数编码。 */
    fun invalidParamSpecs(): List<String> {
        // Each blank code is reported by its parameter name. Blank codes are left out of the
        // duplicate count so they are not reported twice, and each repeated non-blank code is
        // reported once.
        return ALL.flatMap { action ->
            val params = action.parameters()
            buildList {
                params.filter { it.code.isBlank() }.forEach {
                    add("action=${action.code()} blank param code name=${it.name}")
                }
                params.map { it.code }
                    .filter { it.isNotBlank() }
                    .groupingBy { it }
                    .eachCount()
                    .filterValues { it > 1 }
                    .keys
                    .sorted()
                    .forEach {
                        add("action=${action.code()} duplicated param code=$it")
                    }
            }
        }
    }

    /**
     * All three checks run before any logging, so every kind of problem is reported in a single
     * pass.
     */
    fun selfCheck(): Boolean {
        val dup = duplicatedCodes()
        val invalid = invalidCodes()
        val params = invalidParamSpecs()
        if (dup.isNotEmpty()) {
            log("selfCheck", "ERROR duplicated action codes=$dup")
        }
        if (invalid.isNotEmpty()) {
            log("selfCheck", "ERROR invalid action codes=$invalid")
        }
        if (params.isNotEmpty()) {
            log("selfCheck", "ERROR invalid action param specs=$params")
        }
        return dup.isEmpty() && invalid.isEmpty() && params.isEmpty()
    }

    private fun log(method: String, msg: Any? = "called") {
        // -1 is passed as the id because the registry belongs to no robot.
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }
}
