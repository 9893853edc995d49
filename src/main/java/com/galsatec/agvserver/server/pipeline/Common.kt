/*
 * Keeps per-robot pipeline state in the robot's context beans and derives box lists for the
 * current task from it. getBoxList loads the task's boxes and stores them under a context key
 * tagged with the task id. The takable, puttable, putted and notifyable filters compare that list
 * with the AGV's live stack list and the stack-log snapshots. Target, instance and last-action
 * getters return a stored object only when its task id matches the robot's current task, so a task
 * change hides stale values without clearing them. The notify, station IO and WCS stores instead
 * empty their maps when they see a new task id, and warnings are throttled through expiring Guava
 * caches.
 */
package com.galsatec.agvserver.server.pipeline

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapDataService
import com.galsatec.agvserver.server.ioswap.LoadedBoxList
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.config.ConfigView
import com.galsatec.agvserver.server.pipeline.config.ScenePointLookup
import com.galsatec.agvserver.server.pipeline.modbus.ModbusReadResult
import com.galsatec.agvserver.server.pipeline.model.BoxModel
import com.galsatec.agvserver.server.pipeline.model.NotifyKind
import com.galsatec.agvserver.server.pipeline.model.NotifyResultLog
import com.galsatec.agvserver.server.pipeline.model.NotifyResultStore
import com.galsatec.agvserver.server.pipeline.model.PipelineActionLog
import com.galsatec.agvserver.server.pipeline.model.PipelineInstance
import com.galsatec.agvserver.server.pipeline.model.StationIoReadStore
import com.galsatec.agvserver.server.pipeline.model.WcsCheckReply
import com.galsatec.agvserver.server.pipeline.model.WcsCheckStore
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.service.ActionLoggingService
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.stacklog.AgvStackLogService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object Common {
    /**
     * Keyed by "robotId:reason"; the entry expires 60 seconds after it is written, so each key
     * logs at most once a minute.
     */
    private val gWarnAt: Cache<String, Boolean> = CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.SECONDS).build()
    /**
     * Keyed by task id, item id and reason, with a 10-minute expiry, so a box that keeps failing
     * to resolve is reported once per window.
     */
    private val gBoxResolveWarns: Cache<String, Boolean> = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()
    /**
     * Private context keys are built from the class's simple name, lowercased, plus a suffix.
     */
    private val gKeyOfNotifyResults = Common::class.java.simpleName.plus(".notifyresults").lowercase()
    private val gKeyOfBoxList = Common::class.java.simpleName.plus(".boxlist").lowercase()

    /**
     * Keys under which the setters below store beans; each getter checks the bean's type and task
     * id before returning it.
     */
    val keyTakingTarget = "pipeline.taking-target".lowercase()
    val keyPuttingTarget = "pipeline.putting-target".lowercase()
    val keyTakingNotifyTarget = "pipeline.taking-notify-target".lowercase()
    val keyPuttingNotifyTarget = "pipeline.putting-notify-target".lowercase()
    val keyInstance = "pipeline.instance".lowercase()
    val keyLastAction = "pipeline.lastaction".lowercase()

    private val gKeyOfStationIoReads = Common::class.java.simpleName.plus(".station-io.reads").lowercase()
    private val gKeyOfWcsChecks = Common::class.java.simpleName.plus(".wcs.checks").lowercase()

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        val clsName = Common::class.java.simpleName
        InfluxLogger.log(InfluxTable.robot, robotId, clsName, method, msg)
    }

    /**
     * The throttle key uses the whole reason, but the log method name is only the text before the
     * first '-'. For example, "modbus-timeout" and "modbus-crc" are throttled separately yet both
     * log under "modbus".
     */
    fun warnThrottled(robotId: Long, reason: String, msg: Any?) {
        val key = "${robotId}:${reason}"
        if (gWarnAt.getIfPresent(key) != null) return
        gWarnAt.put(key, true)
        log(robotId, reason.substringBefore('-'), msg)
    }

    fun warnBoxResolveFailed(robot: SmartAgv2403, box: IOSwapBox, reason: String) {
        val key = "${robot.taskid()}:${box.itemid}:${reason}"
        if (gBoxResolveWarns.getIfPresent(key) != null) return
        gBoxResolveWarns.put(key, true)
        log(
            robot.robotId,
            this::warnBoxResolveFailed.name,
            "WARNING box=${box.boxid()} reason=$reason srccellid=${box.srccellid}/${box.srcalias} srcpointid=${box.srcpointid} dstcellid=${box.dstcellid}/${box.dstalias} dstpointid=${box.dstpointid}"
        )
    }

    /**
     * Returns an empty list when the robot has no task or the task's model code is not the
     * pipeline code.
     */
    fun getBoxList(robot: SmartAgv2403): List<IOSwapBox> {
        val task = robot.task()
        val result = if (task.isempty() || task.modelCode != TaskModelCode.pipeline.code) {
            emptyList()
        } else {
            val currentTaskId = task.taskId
            // The lambda loads the boxes for the current task from TaskInfoService, logs one
            // summary line per box, and wraps them with the task id. It is passed to require as
            // the value for gKeyOfBoxList.
            val loadedBoxList = robot.require(gKeyOfBoxList) {
                val bl0 = TaskInfoService.getBoxList(currentTaskId)
                val lines0 = bl0.map { "i=${it.itemid},b=${it.boxcode},s=${it.srcalias},d=${it.dstalias},f=${it.statusflag}" }
                log(robot.robotId, "getBoxList.init $currentTaskId", lines0)
                LoadedBoxList(currentTaskId, bl0)
            }
            // The stored list is reused only if it is tagged with the current task, every box
            // carries that task id, and it is not empty. Otherwise the list is reloaded from
            // IOSwapDataService and stored through setBoxList, so a task with no boxes reloads on
            // every call.
            val boxList = if (loadedBoxList.taskId == currentTaskId && !loadedBoxList.boxList.any { it.taskid != currentTaskId } && loadedBoxList.boxList.isNotEmpty()) {
                loadedBoxList.boxList
            } else {
                val bl = IOSwapDataService.instance().loadboxlist(currentTaskId)
                val lines = bl.map { "i=${it.itemid},b=${it.boxcode},s=${it.srcalias},d=${it.dstalias},f=${it.statusflag}" }
                getBoxListLog(robot, lines)
                setBoxList(robot, bl)
                bl
            }
            // Cancelled boxes are removed on each call, while the stored list keeps them.
            var invalidStatusSet = arrayOf(IOBoxStatus.cancelled.code,)
            boxList.filter { !invalidStatusSet.contains(it.statusflag) }
        }
        return result
    }

    /**
     * 获取可挂载的料框列表
     */
    fun getTakableBoxList(robot: SmartAgv2403): List<IOSwapBox> {
        // 取可挂载列表, 排除已经有log标记的料框
        val stackList = robot.robotstate().stacklist()
        // A box counts as taken once any stack-log snapshot for this robot and task lists its
        // code. Such a box is not takable again, even after it has been put down. Box codes are
        // compared ignoring case.
        val stackLogs = AgvStackLogService.getStackLogs(robot.robotId, robot.taskid())
        val takables = getBoxList(robot).filter { box ->
            !stackList.any { it.equals(box.boxcode, true) } &&
                !stackLogs.any{ snap -> snap.stackList?.any { it.equals(box.boxcode, true) } == true }
        }
        return takables
    }
    /**
     * 获取可下货的已挂载料框列表
     */
    fun getPuttableBoxList(robot: SmartAgv2403): List<IOSwapBox> {
        // 取可下列表, 直接读取AGV状态中的挂载料框码列表
        val stackList = robot.robotstate().stacklist()
        // Puttable means the box code is in the AGV's current stack list, ignoring case.
        val puttables = getBoxList(robot).filter { box ->
            stackList.any { it.equals(box.boxcode, true) }
        }
        return puttables
    }
    /**
     * 获取已下货的料框列表
     */
    fun getPuttedBoxList(robot: SmartAgv2403): List<IOSwapBox> {
        // 取已下列表, 根据挂载记录减去AGV当前挂载列表
        val stackList = robot.robotstate().stacklist()
        val stackLogs = AgvStackLogService.getStackLogs(robot.robotId, robot.taskid())
        // Putted means the box code appears in some snapshot but is not on the AGV now. For
        // example, if box "A1" is in a snapshot and the stack is ["B2"], then A1 counts as putted.
        val putteds = getBoxList(robot).filter { box ->
            stackLogs.any{ snap -> snap.stackList?.any { it.equals(box.boxcode, true) } == true } &&
                !stackList.any { it.equals(box.boxcode, true) }
        }
        return putteds
    }
    /**
     * 获取可通知的料框列表
     */
    fun getNotifyableBoxList(robot: SmartAgv2403, kind: NotifyKind): List<IOSwapBox> {
        // TAKEN notifications go to boxes now carried; PUTTED notifications go to boxes already
        // put down.
        val candidates = when (kind) {
            NotifyKind.TAKEN -> getPuttableBoxList(robot)
            NotifyKind.PUTTED -> getPuttedBoxList(robot)
        }
        val taskId = robot.taskid()
        // A box stays a candidate until ActionLoggingService holds its notifyActionKey, which
        // setNotifyResult writes. Boxes whose notifyflag is false never qualify.
        return candidates.filter { box ->
            box.notifyflag && !ActionLoggingService.exists(robot.robotId, taskId, notifyActionKey(kind, box.itemid))
        }
    }
    fun getStackList(robot: SmartAgv2403): BoxCodeList = robot.robotstate().stacklist()
    fun getLiftBoxCode(robot: SmartAgv2403): String? {
        val stackList = getStackList(robot)
        // Index 0 of the stack list is treated as the lift position.
        return if (stackList.isEmpty()) null else stackList[0]
    }
    /**
     * The scan starts at index 1, skipping the lift slot, and returns the first blank layer. For
     * example, ["X","Y","","Z"] gives 2; ["X"] or a stack with no blank slot gives -1.
     */
    fun firstEmptyLayerIndex(robot: SmartAgv2403): Int {
        val stackList = getStackList(robot)
        for (i in 1 until stackList.size) {
            val value = stackList[i]
            if (value.isBlank()) return i
        }
        return -1
    }

    /**
     * 生成通知动作的动作键名, 包装后存到相应的动作记录集合
     * 存到集合里的动作key, 用于 getNotifyableBoxList 的验证, 确认指定料框项已有相应动作记录了, 不再是候选
     */
    fun notifyActionKey(kind: NotifyKind, itemid: Long): String = "notify#${kind.key}#itemid=$itemid"
    /**
     * Returns the live mutable map, so callers' writes persist. The map is emptied and retagged
     * when the robot's task id differs from the stored one.
     */
    fun getNotifyResults(robot: SmartAgv2403): MutableMap<String, NotifyResultLog> {
        val data = robot.require(gKeyOfNotifyResults) { NotifyResultStore(robot.taskid()) }
        if (data.taskid != robot.taskid()) {
            data.taskid = robot.taskid()
            data.items.clear()
        }
        return data.items
    }

    /**
     * The in-memory result is written before persistence. If ActionLoggingService.add returns
     * false, only a warning is logged, and getNotifyableBoxList, which checks only
     * ActionLoggingService, still lists the box.
     */
    fun setNotifyResult(robot: SmartAgv2403, result: NotifyResultLog) {
        val key = notifyActionKey(result.kind, result.itemid)
        getNotifyResults(robot)[key] = result
        if (!ActionLoggingService.add(robot.robotId, robot.taskid(), key)) {
            log(robot.robotId, this::setNotifyResult.name, "WARNING notify fact not persisted key=$key")
        }
    }
    /**
     * The list is tagged with the robot's current task id, not the boxes' own task ids; getBoxList
     * checks both before reusing it.
     */
    fun setBoxList(robot: SmartAgv2403, boxlist: List<IOSwapBox>) {
        setBoxListLog(robot, boxlist.joinToString{listOf(it.boxcode, it.rgstaskid, it.srccellid, it.dstcellid).toString()})
        val taskId = robot.taskid()
        robot.setcontextbean(gKeyOfBoxList, LoadedBoxList(taskId, boxlist))
    }

    /**
     * Returns null when nothing is stored, when the bean is not a BoxModel, or when its box
     * belongs to another task.
     */
    fun getTakingTarget(robot: SmartAgv2403): BoxModel? {
        val obj = robot.getcontextbean(keyTakingTarget) ?: return null
        return when (obj) {
            is BoxModel -> if (obj.box.taskid == robot.taskid()) obj else null
            else -> null
        }
    }
    fun setTakingTarget(robot: SmartAgv2403, box: IOSwapBox) {
        val scene = robot.scenemodel()
        // When BoxModel.of yields null, the callback has already sent a throttled warning, and the
        // setter returns without storing. Any earlier taking target therefore stays in place.
        val target = BoxModel.of(scene, box) { b, t -> warnBoxResolveFailed(robot, b, t) } ?: return
        robot.setcontextbean(keyTakingTarget, target)
    }

    fun getPuttingTarget(robot: SmartAgv2403): BoxModel? {
        val obj = robot.getcontextbean(keyPuttingTarget) ?: return null
        return when (obj) {
            is BoxModel -> if (obj.box.taskid == robot.taskid()) obj else null
            else -> null
        }
    }
    fun setPuttingTarget(robot: SmartAgv2403, box: IOSwapBox) {
        val scene = robot.scenemodel()
        // Same as setTakingTarget: a box that fails to resolve leaves the previous putting target
        // untouched.
        val target = BoxModel.of(scene, box) { b, t -> warnBoxResolveFailed(robot, b, t) } ?: return
        robot.setcontextbean(keyPuttingTarget, target)
    }

    fun getTakingNotifyTarget(robot: SmartAgv2403): BoxModel? {
        val obj = robot.getcontextbean(keyTakingNotifyTarget) ?: return null
        return when (obj) {
            is BoxModel -> if (obj.box.taskid == robot.taskid()) obj else null
            else -> null
        }
    }

    fun setTakingNotifyTarget(robot: SmartAgv2403, box: IOSwapBox) {
        val scene = robot.scenemodel()
        // A box that fails to resolve leaves the previous taking-notify target in place.
        val target = BoxModel.of(scene, box) { b, t -> warnBoxResolveFailed(robot, b, t) } ?: return
        robot.setcontextbean(keyTakingNotifyTarget, target)
    }

    fun getPuttingNotifyTarget(robot: SmartAgv2403): BoxModel? {
        val obj = robot.getcontextbean(keyPuttingNotifyTarget) ?: return null
        return when (obj) {
            is BoxModel -> if (obj.box.taskid == robot.taskid()) obj else null
            else -> null
        }
    }

    fun setPuttingNotifyTarget(robot: SmartAgv2403, box: IOSwapBox) {
        val scene = robot.scenemodel()
        // A box that fails to resolve leaves the previous putting-notify target in place.
        val target = BoxModel.of(scene, box) { b, t -> warnBoxResolveFailed(robot, b, t) } ?: return
        robot.setcontextbean(keyPuttingNotifyTarget, target)
    }

    /**
     * An instance stored for an earlier task reads as null rather than being removed.
     */
    fun getInstance(robot: SmartAgv2403): PipelineInstance? {
        val obj = robot.getcontextbean(keyInstance) ?: return null
        return when (obj) {
            is PipelineInstance -> if (obj.taskId == robot.taskid()) obj else null
            else -> null
        }
    }

    /**
     * Stored without a task check; getInstance filters by task id on read.
     */
    fun setInstance(robot: SmartAgv2403, instance: PipelineInstance) {
        robot.setcontextbean(keyInstance, instance)
    }

    /**
     * Yields an empty map when no instance exists for the current task or its params are null.
     */
    fun getTemplateParams(robot: SmartAgv2403): Map<String, Any?> {
        return getInstance(robot)?.params ?: emptyMap()
    }

    /**
     * ConfigView.EMPTY covers a missing instance and a null or empty config. Otherwise a new view
     * with a lookup over the current scene model is built on every call.
     */
    fun getConfigView(robot: SmartAgv2403): ConfigView {
        val config = getInstance(robot)?.config
        if (config.isNullOrEmpty()) return ConfigView.EMPTY
        return ConfigView(config, ScenePointLookup(robot.scenemodel()))
    }

    /**
     * Like the other getters, this ignores a log whose task id is not the robot's current task.
     */
    fun getLastAction(robot: SmartAgv2403): PipelineActionLog? {
        val obj =  robot.getcontextbean(keyLastAction) ?: return null
        return when(obj) {
            is PipelineActionLog -> if (obj.taskId == robot.taskid()) obj else null
            else -> null
        }
    }

    fun setLastAction(robot: SmartAgv2403, log: PipelineActionLog) {
        robot.setcontextbean(keyLastAction, log)
    }

    /**
     * Follows the same reset rule as getNotifyResults: a task change clears all cached Modbus
     * reads.
     */
    private fun getStationIoStore(robot: SmartAgv2403): StationIoReadStore {
        val data = robot.require(gKeyOfStationIoReads) { StationIoReadStore(robot.taskid()) }
        if (data.taskid != robot.taskid()) {
            data.taskid = robot.taskid()
            data.items.clear()
        }
        return data
    }

    /**
     * Reads are cached per config path; this returns null until setStationIoRead has stored one
     * for the current task.
     */
    fun getStationIoRead(robot: SmartAgv2403, cfgPath: String): ModbusReadResult? =
        getStationIoStore(robot).items[cfgPath]

    fun setStationIoRead(robot: SmartAgv2403, cfgPath: String, result: ModbusReadResult) {
        getStationIoStore(robot).items[cfgPath] = result
    }

    /**
     * Joins the base path and the kind's key part with '#', so one base path keeps a separate
     * reply for each WcsKind.
     */
    fun wcsCheckKey(basePath: String, kind: WcsKind): String = "$basePath#${kind.keyPart()}"

    /**
     * Emptied and retagged whenever the robot's task id changes, so replies never carry over
     * between tasks.
     */
    private fun getWcsStore(robot: SmartAgv2403): WcsCheckStore {
        val data = robot.require(gKeyOfWcsChecks) { WcsCheckStore(robot.taskid()) }
        if (data.taskid != robot.taskid()) {
            data.taskid = robot.taskid()
            data.items.clear()
        }
        return data
    }

    fun getWcsCheck(robot: SmartAgv2403, basePath: String, kind: WcsKind): WcsCheckReply? =
        getWcsStore(robot).items[wcsCheckKey(basePath, kind)]

    fun setWcsCheck(robot: SmartAgv2403, basePath: String, kind: WcsKind, reply: WcsCheckReply) {
        getWcsStore(robot).items[wcsCheckKey(basePath, kind)] = reply
    }

    /**
     * The log method name includes the current task id, so reloads can be told apart per task.
     */
    private fun getBoxListLog(robot: SmartAgv2403, msg: Any) = log(robot.robotId, "getBoxList.reload ${robot.taskid()}", msg)  // 日志：重新加载的料框列表
    private fun setBoxListLog(robot: SmartAgv2403, msg: Any) = log(robot.robotId, this::setBoxList.name, msg)                // 日志：缓存设置的料框列表
}
