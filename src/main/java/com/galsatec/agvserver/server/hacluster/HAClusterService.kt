/*
 * Sets up the cluster-side handling once, if RCSEnv enables it, logs the HA settings and raises
 * afterRun. The afterRunThen_ methods hook two bus events and start four sub-services. Each
 * sub-service is started inside runCatching, so one that throws does not stop the rest. The event
 * hooks cancel bill aborts and only allow stack checks that satisfy the remark rule.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeCheckingStacksEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.taskinfo.BeforeAbortProcessingBillsEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本服务主要负责集群环境下的事件处理，并启动各子服务。
 */
object HAClusterService: Runnable {
  private val runflag= AtomicBoolean(false)
  fun log(method: String, msg: Any?)=InfluxLogger.log(InfluxTable.root, 0,javaClass.simpleName, method, msg)
  fun raise(e: String, vararg args: Any)=com.galsatec.common.eventing.EventHelper.raise(this, e, *args)

  override fun run() {
    // compareAndSet lets only the first call go on. Later or concurrent calls return at once, even
    // when the first call found the service disabled.
    if (!runflag.compareAndSet(false,true))
      return
    val enabled= RCSEnv.enabled(javaClass.simpleName)
    logRun("enabled=$enabled")
    if (! enabled)
      return
    logRun(mapOf(
      "RCS_HA_NODE_ID" to RCSEnv.RCS_HA_NODE_ID,
      "RCS_HA_LOG_STORE" to RCSEnv.RCS_HA_LOG_STORE,
      "RCS_HA_LOG_DIR" to RCSEnv.RCS_HA_LOG_DIR,
      "RCS_HA_LOG_HOURS" to RCSEnv.RCS_HA_LOG_HOURS,
      "RCS_HA_LOG_FLUSH_MILLIS" to RCSEnv.RCS_HA_LOG_FLUSH_MILLIS,
      "RCS_HA_LOG_BATCH_SIZE" to RCSEnv.RCS_HA_LOG_BATCH_SIZE
    ))
    raise("afterRun")
  }

  fun afterRunThen_100_toHookEvents() {
    EventBusService.hook(BeforeAbortProcessingBillsEvent::class) { e-> onBeforeAbortProcessingBills(e) }
    EventBusService.hook(BeforeCheckingStacksEvent::class) { e-> onBeforeCheckingStacks(e) }
  }
  /**
   * Sets cancelled on every such event, with no condition attached.
   */
  fun onBeforeAbortProcessingBills(e: BeforeAbortProcessingBillsEvent) {
    e.cancelled=true
  }
  // ioswap/batchpicking 任务：任一非空库位未出现在任务备注中时，不放行。
  fun onBeforeCheckingStacks(e: BeforeCheckingStacksEvent){
    val task= e.task
    if (task.modelCode==TaskModelCode.ioswap.code
      || task.modelCode== TaskModelCode.batchpicking.code) {
      for (stack in e.stacks) {
        // Example: remark "A1,B2" with stacks ["A1", "", "C3"]: the blank entry is skipped, C3 is
        // not found, so the method returns and allowed stays as it was. A null remark counts as
        // empty. The match is by substring, so "A1" also passes on "A10".
        if (stack.isNotBlank() && ! task.remark.orEmpty().contains(stack)) {
          return
        }
      }
    }
    // Reached for other model codes, or when every non-blank stack appears in the remark.
    e.allowed=true
  }

  fun afterRunThen_200_toStartSubServices() {
    for (start in listOf(AgvStateLoggingService, AgvStateRestoreService, WmsResponseLoggingService, HALoggingCleanService)) {
      val r= kotlin.runCatching {
        logToStartSubServices("starting ${start.javaClass.simpleName}")
        start.run()
      }
      // A failure only logs a warning with its message, then the loop moves on to the next
      // service.
      if (r.isFailure)
        logToStartSubServices("WARNING error starting ${start.javaClass.simpleName}: ${r.exceptionOrNull()?.message}")
    }
  }

  private fun logRun(msg: Any?) = log("run", msg)
  private fun logToStartSubServices(msg: Any?) = log("toStartSubServices", msg)
}
