/*
 * Evaluates parameter scripts as Spring SpEL expressions against a context that VariableRegistry
 * builds for one robot. Parsed expressions are shared by all robots through a cache keyed by the
 * script text. evalField prefers a fixed value, then a script, then nested fields. evalFields
 * applies it to a list to build an ordered map, recursing through the nested fields.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.variable.VariableRegistry
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import org.springframework.expression.Expression
import org.springframework.expression.spel.standard.SpelExpressionParser
import java.util.concurrent.TimeUnit

// 字段 script 表达式按原文缓存，3 天未访问即过期
private val parser = SpelExpressionParser()
private val cache: Cache<String, Expression> = CacheBuilder.newBuilder()
    .expireAfterAccess(3, TimeUnit.DAYS)
    .build<String, Expression>()

/**
 * 字段 script 求值助手
 * 对 ParamModel 的 script 字段做 SpEL 求值并返回最终值
 * 上下文变量：`PARAMS` = Common#getTemplateParams(robot)，`CONFIG` = Common#getConfigView(robot)，另加 extraVars
 */
object ParamScriptEvaluator {

    private fun log(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(
            InfluxTable.robot,
            robotId,
            this::class.java.simpleName,
            method,
            msg
        )
    }

    fun eval(robot: SmartAgv2403, script: String, extraVars: Map<String, Any?> = emptyMap()): Any? {
        return try {
            // Parse errors come out of cache.get wrapped in Guava's exception types and are caught
            // below like evaluation errors.
            val expr = cache.get(script) { parser.parseExpression(script) }
            val vars: MutableMap<String, Any?> = mutableMapOf(
                "PARAMS" to Common.getTemplateParams(robot),
                "CONFIG" to Common.getConfigView(robot)
            )
            // Added after the defaults, so an extraVars entry named PARAMS or CONFIG replaces the
            // default one.
            vars.putAll(extraVars)
            val ctx = VariableRegistry.newContext(robot, vars)
            expr.getValue(ctx)
        } catch (e: Exception) {
            // Every failure is logged and turned into null, so callers cannot tell a failed script
            // from one that returns null.
            log(robot.robotId, "eval", "WARNING failed eval ```$script``` error=${e.message}")
            null
        }
    }

    fun evalField(robot: SmartAgv2403, field: ParamModel, extraVars: Map<String, Any?> = emptyMap()): Any? {
        val script = field.script
        // A non-null value wins even when a script is also set.
        return if (field.value != null) {
            field.value
        } else if (!script.isNullOrBlank()) {
            eval(robot, script, extraVars)
        } else if (field.fields.isNotEmpty()) {
            evalFields(robot, field.fields, extraVars)
        } else {
            null
        }
    }

    fun evalFields(robot: SmartAgv2403, fields: List<ParamModel>, extraVars: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>(fields.size)
        for (field in fields) {
            if (field.code.isBlank()) {
                log(robot.robotId, "evalFields", "WARNING skip field with blank code name=${field.name}")
                continue
            }
            // Fields with nothing to evaluate are left out of the map rather than stored as null;
            // a repeated code overwrites the earlier value but keeps its first position in the
            // map.
            if (field.value == null) {
                val script = field.script
                if (script.isNullOrBlank() && field.fields.isEmpty()) {
                    log(robot.robotId, "evalFields", "WARNING skip field without value/script/fields code=${field.code}")
                    continue
                }
            }
            result[field.code] = evalField(robot, field, extraVars)
        }
        return result
    }
}
