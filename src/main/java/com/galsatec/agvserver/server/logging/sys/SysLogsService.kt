/*
 * Records user audit actions and writes them to the sys_logs table in batches. addLog maps the
 * last segment of a request path to a module and action pair and queues a record, while paths with
 * no mapping are dropped. run raises "afterRun" only on its first call. afterRunThen_100_starTimer
 * raises "afterTimerTicked" every 30 seconds. afterTimerTickedThen_doBatchInsert drains the queue
 * into the table. The event names match the prefixes of those two method names.
 */
package com.galsatec.agvserver.server.logging.sys

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.i18n.I18nService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.time.ofEpochMillis
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.noear.wood.DataItem

object SysLogsService : Runnable {
    /**
     * Holds records between batch inserts, with a capacity of 1024 entries.
     */
    private val logQueue = SizeLimitedQueue<SysLogs>(1024)

    /**
     * Set by the first run call so that later calls raise nothing.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * url path 和操作信息的映射表
     */
    val gPathToActionMap = mapOf(
        //---------- 机器人管理 ----------
        "save-robot-list" to ActionItem(I18nService.get("机器人管理"), I18nService.get("保存机器人")),
        "delete-robot-list" to ActionItem(I18nService.get("机器人管理"), I18nService.get("删除机器人")),

        //---------- 场景管理 ----------
        "save-scene-list" to ActionItem(I18nService.get("场景管理"), I18nService.get("保存场景")),
        "delete-scene-list" to ActionItem(I18nService.get("场景管理"), I18nService.get("删除场景")),

        //---------- 型号管理 ----------
        "save-model-list" to ActionItem(I18nService.get("型号管理"), I18nService.get("保存型号")),
        "delete-model-list" to ActionItem(I18nService.get("型号管理"), I18nService.get("删除型号")),

        //---------- 场景设计 ----------
        "save-point-list" to ActionItem(I18nService.get("场景设计"), I18nService.get("保存点位")),
        "save-path-list" to ActionItem(I18nService.get("场景设计"), I18nService.get("保存路线")),
        "save-location-list" to ActionItem(I18nService.get("场景设计"), I18nService.get("保存站点")),
        "save-shelf-list" to ActionItem(I18nService.get("场景设计"), I18nService.get("保存货架")),
        "del-scene-elements" to ActionItem(I18nService.get("场景设计"), I18nService.get("删除场景元素")),

        //---------- 场景监控 ----------
        "cancel-task-queue" to ActionItem(I18nService.get("场景监控"), I18nService.get("清空任务队列")),
        "cancel-task" to ActionItem(I18nService.get("场景监控"), I18nService.get("取消运单")),
        "cancel-box" to ActionItem(I18nService.get("场景监控"), I18nService.get("单箱取消")),
        "pause-scene" to ActionItem(I18nService.get("场景监控"), I18nService.get("暂停调度")),
        "pause-task" to ActionItem(I18nService.get("场景监控"), I18nService.get("暂停运单")),
        "approve-charge" to ActionItem(I18nService.get("场景监控"), I18nService.get("允许充电")),
        "approve-back" to ActionItem(I18nService.get("场景监控"), I18nService.get("允许回场")),
    )

    data class ActionItem(
        val module: String?,
        val action: String?,
    )

    fun log(method: String, msg: Any?) {
        // This logs with table root and robot id 0. Root is not in the default sampled set, but
        // the id of 0 skips the robot sampling check, so these lines pass unless root is added to
        // the ignored tables.
        return InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    private fun logDoGetPath(msg: Any?) {
        log("doGetPath", msg)
    }

    private fun logDoBatchInsert(msg: Any?) {
        log("doBatchInsert", msg)
    }

    fun addLog(userId: Long, userName: String, path: String) {
        logDoGetPath("path ${path}")
        // Keeps the text after the last slash, so "/api/save-robot-list" becomes
        // "save-robot-list". A path with no slash is kept whole.
        val processedPath = path.substringAfterLast('/', path)
        logDoGetPath("processedPath ${processedPath}")

        val item = gPathToActionMap[processedPath]
        if (item == null) {
            return
        }

        // createTime is taken here, when the action is recorded, not when the batch is written.
        val newLog = SysLogs(userId = userId, userName = userName, module = item.module, action = item.action)
        SysLogsService.logQueue.push(newLog)
    }

    fun afterTimerTickedThen_doBatchInsert() {
        // The snapshot is taken and the queue cleared before the insert, so each record is offered
        // to the database once.
        val logsToInsert = logQueue.all()
        logQueue.clear()
        if (logsToInsert.isEmpty()) {
            return
        }

        // On failure the drained records are not queued again, so they are lost. The error is
        // logged only when the exception has a message.
        runCatching {
            IWoodORM.instance().context().table("sys_logs")
                .insertList(logsToInsert.map { log ->
                    DataItem().apply {
                        set("create_time", log.createTime.ofEpochMillis())
                        set("user_id", log.userId)
                        set("user_name", log.userName)
                        set("module", log.module)
                        set("action", log.action)
                    }
                })
        }.onFailure {
            it.message?.let { msg ->
                logDoBatchInsert("WARNING ${msg}")
            }
        }
    }


    fun afterRunThen_100_starTimer() {
        val busy = Mutable(false)
        // The interval is 30000 ms. The busy flag is created once and shared by every tick of this
        // timer.
        TimerService.timer(TimeUnit.SECONDS.toMillis(30)) {
            Helpers.launchwhenidle(busy) {
                raise("afterTimerTicked")
            }
            true
        }
    }

    private fun raise(event: String, vararg args: Any) {
        EventHelper.raise(this, event, *args)
    }

    override fun run() {
        // compareAndSet lets exactly one caller move the flag from false to true, even when run is
        // called from several threads.
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

}
