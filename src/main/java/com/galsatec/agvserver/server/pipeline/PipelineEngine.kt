/*
 * Runs one tick of a pipeline task for a robot. onTick first gets the robot's PipelineInstance,
 * either the stored one or a new one built from the task's jsonext and its template. It then
 * checks every template step's conditions against PARAMS and CONFIG variables and runs the
 * matching actions in template order. An action exception pauses the instance and raises a live
 * alert. Otherwise observe records which steps hit and counts idle ticks. Repeated warnings are
 * throttled per robot and reason.
 */
package com.galsatec.agvserver.server.pipeline

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.action.ActionRegistry
import com.galsatec.agvserver.server.pipeline.condition.ConditionGroupEvaluator
import com.galsatec.agvserver.server.pipeline.config.ConfigTree
import com.galsatec.agvserver.server.pipeline.config.ConfigView
import com.galsatec.agvserver.server.pipeline.config.ScenePointLookup
import com.galsatec.agvserver.server.pipeline.model.PipelineInstance
import com.galsatec.agvserver.server.pipeline.model.PipelineState
import com.galsatec.agvserver.server.pipeline.model.PipelineStep
import com.galsatec.agvserver.server.pipeline.model.PipelineTaskConfig
import com.galsatec.agvserver.server.pipeline.service.PipelineTemplateService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * 流水线引擎（执行端）：运行期 tick（onTick）。
 * 被PipelinePlanner调用，先拿runner当前的instance，再读模板，再求值条件，命中执行动作
 */
object PipelineEngine {

    /**
     * Keys are robotId:reason, and each entry expires 60 seconds after it is written, so a given
     * warning is logged at most once a minute per robot.
     */
    private val warnLogAt = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.SECONDS).build<String, Boolean>()
    private val WARN_TTL_SECONDS = 60L
    /**
     * Number of consecutive ticks with no step hit before observe logs a possible-deadlock
     * warning; the counter is then reset, so the warning repeats every 60 idle ticks.
     */
    const val IDLE_TICK_ALERT_THRESHOLD = 60L
    private const val LIVE_ALERT_CODE_LINE = 137


    /**
     * Last comma-joined hit list per robot id, so observe logs only when the hits change; an
     * unchanged entry expires a minute after its last write, after which the same hits are logged
     * again.
     */
    private val lastHitKey = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES)
        .build<Long, String>()

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    fun onTick(robot: SmartAgv2403) {
        val instance = instanceOf(robot) ?: return
        // A non-running instance stays resolved but does nothing until its state is RUNNING again.
        if (instance.state != PipelineState.RUNNING) return
        val template = PipelineTemplateService.load(instance.templateCode)
        if (template == null) {
            warnThrottled(robot, "template-unavailable",
                "WARNING template unavailable code=${instance.templateCode} taskid=${instance.taskId}")
            return
        }

        // Conditions see the instance params as PARAMS and its flattened config as CONFIG, with
        // scene points resolved against the robot's current scene model.
        val extraVars = mapOf("PARAMS" to instance.params, "CONFIG" to ConfigView(instance.config,ScenePointLookup(robot.scenemodel())))
        val hits = mutableListOf<String>()
        // Every step is checked each tick, so several steps can fire in one tick.
        for (step in template.steps) {
            if (!ConditionGroupEvaluator.eval(robot, step.conditions, extraVars)) continue
            val action = ActionRegistry.find(step.action.predefined)
            if (action == null) {
                warnThrottled(robot, "unknown-action-${step.action.predefined}",
                    "WARNING unknown action=${step.action.predefined} step=${step.id}")
                continue
            }
            // The step counts as a hit before its action runs, but a failing action returns before
            // observe, so that tick is neither logged nor counted as idle.
            hits += step.id
            try {
                action.execute(robot, step.action.params)
            } catch (e: Exception) {
                toPause(robot, instance, step, e)
                return
            }
            // An action may move the instance out of RUNNING; the remaining steps are then skipped
            // for this tick.
            if (instance.state != PipelineState.RUNNING) break
        }
        observe(robot, instance, hits)
    }

    /**
     * Reuses the stored instance; otherwise builds one only for a non-empty task with the pipeline
     * model code and stores it for later ticks.
     */
    private fun instanceOf(robot: SmartAgv2403): PipelineInstance? {
        Common.getInstance(robot)?.let { return it }

        val task = robot.task()
        if (task.isempty() || task.modelCode != TaskModelCode.pipeline.code) return null

        val config = PipelineTaskConfig.of(task.jsonext)
        if (config == null) {
            warnThrottled(robot, "no-task-config",
                "WARNING task_queue.jsonext has no templateCode taskid=${task.taskId} jsonext=${task.jsonext}")
            return null
        }
        val template = PipelineTemplateService.load(config.templateCode)
        if (template == null) {
            warnThrottled(robot, "template-unavailable-${config.templateCode}",
                "WARNING template unavailable code=${config.templateCode} taskid=${task.taskId}")
            return null
        }

        // Task params override template defaults, e.g. defaults {a=1,b=2} plus {b=5} gives
        // {a=1,b=5}.
        val params = template.paramDefaults() + config.params
        val missing = template.requiredParamCodes().filter { params[it] == null }
        // Missing required params are only warned about; the instance is still created.
        if (missing.isNotEmpty()) {
            warnThrottled(robot, "missing-params",
                "WARNING missing required template params=$missing code=${template.templateCode} taskid=${task.taskId}")
        }

        val instance = PipelineInstance(
            templateCode = template.templateCode,
            templateVersion = template.version,
            taskId = task.taskId,
            config = ConfigTree.flatten(template.config),
            params = params,
        )
        Common.setInstance(robot, instance)
        log(robot.robotId, "instanceOf",
            "create taskid=${task.taskId} code=${template.templateCode} version=${template.version} " +
                    "steps=${template.steps.size} params=${params.keys}")
        return instance
    }

    /**
     * Sets PAUSED plus the exception's class and message, so later ticks skip the instance, then
     * logs the failing step and raises a live alert naming robot, task and step.
     */
    private fun toPause(robot: SmartAgv2403, instance: PipelineInstance, step: PipelineStep, e: Exception) {
        instance.state = PipelineState.PAUSED
        instance.error = "${e.javaClass.simpleName}: ${e.message}"
        instance.updatedAt = Helpers.now()
        log(robot.robotId, "toPause", "ERROR step=${step.id} action=${step.action.predefined}" +
                " taskid=${instance.taskId} error=${instance.error}")
        EventBusService.raise(LiveAlertMsg(javaClass.simpleName, LIVE_ALERT_CODE_LINE,
            "${robot.robotId}号车 运单${instance.taskId} 步骤[${step.id}]执行异常已暂停: ${instance.error}",
            robot.robotId, robot.info.sceneId))
    }

    private fun observe(robot: SmartAgv2403, instance: PipelineInstance, hits: List<String>) {
        // E.g. hits [s1, s3] give "s1,s3"; a tick with no hits gives an empty key.
        val hitKey = hits.joinToString(",")
        if (lastHitKey.getIfPresent(robot.robotId) != hitKey) {
            lastHitKey.put(robot.robotId, hitKey)
            log(robot.robotId, "observe", "taskid=${instance.taskId} state=${instance.state} hits=[${hitKey}]")
        }
        if (hits.isEmpty()) {
            instance.idleTicks++
            if (instance.idleTicks >= IDLE_TICK_ALERT_THRESHOLD) {
                instance.idleTicks = 0
                log(robot.robotId, "observe",
                    "WARNING no step hit for $IDLE_TICK_ALERT_THRESHOLD ticks" +
                            " taskid=${instance.taskId} state=${instance.state} (possible deadlock, see plan/0922.md 7.2-Q3)")
            }
        } else {
            instance.idleTicks = 0L
        }
    }

    private fun warnThrottled(robot: SmartAgv2403, reason: String, msg: Any?) {
        val key = "${robot.robotId}:$reason"
        if (warnLogAt.getIfPresent(key) != null) return
        warnLogAt.put(key, true)
        // The logged method name is the reason up to its first hyphen, e.g.
        // "template-unavailable-X" logs under "template".
        log(robot.robotId, reason.substringBefore('-'), msg)
    }
}
