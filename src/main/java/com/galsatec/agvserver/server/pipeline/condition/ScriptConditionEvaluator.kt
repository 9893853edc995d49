/*
 * Evaluates SpEL script text as a boolean condition for a robot. Parsed expressions are cached by
 * script text, and each call builds a new context from VariableRegistry with the robot and any
 * extra variables; any exception is logged to the robot's Influx table and gives false.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.variable.VariableRegistry
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import org.springframework.expression.Expression
import org.springframework.expression.spel.standard.SpelExpressionParser
import java.util.concurrent.TimeUnit

object ScriptConditionEvaluator {
    private val parser = SpelExpressionParser()

    /**
     * Keyed by the exact script string, so scripts differing only in whitespace are parsed and
     * cached separately; entries unused for three days are dropped.
     */
    private val cache: Cache<String, Expression> =
            CacheBuilder.newBuilder()
                    .expireAfterAccess(3, TimeUnit.DAYS)
                    .build()

    private fun log(robotId: Long, msg: Any?) =
            InfluxLogger.log(InfluxTable.robot, robotId, "ScriptConditionEvaluator", "eval", msg)

    fun eval(robot: SmartAgv2403, script: String, extraVars: Map<String, Any?> = emptyMap()): Boolean =
            try {
                val expr = cache.get(script) { parser.parseExpression(script) }
                val ctx  = VariableRegistry.newContext(robot, extraVars)
                val value = expr.getValue(ctx, Boolean::class.java)

                // A null result counts as false.
                value == true
            } catch (e: Exception) {
                // Parse failures raised inside the cache loader also end here, and Guava does not
                // cache a failed load, so a bad script is parsed and logged again on every call.
                log(robot.robotId, "WARNING failed eval ```$script``` error=${e.message}")

                false
            }
}
