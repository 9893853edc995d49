/*
 * Starts the server's singleton services in a fixed, hand-written order once Spring has run the
 * application, and keeps a case-insensitive record of which ones have been started. Control passes
 * from run, which raises "afterRun", to a context watcher that raises "afterContextReady" once
 * ContextService.context is set. From there a background task starts each service in turn and
 * emits per-service and total timings through BootTiming. Services whose class is in
 * sideEffectInterceptClasses may be held back at boot. Two shared sets track them so that
 * applyHaActive can later start, stop or resume them when the hot-standby role changes. The
 * companion keeps the running instance so that onHaActiveChanged can reach it.
 */
package com.galsatec.agvserver.server.boot

import com.galsatec.agvserver.server.agvcell.AgvInnerCellService
import com.galsatec.agvserver.server.alertcenter.AlertLogPersistentService
import com.galsatec.agvserver.server.alertcenter.agv.AgvErrorCollectService
import com.galsatec.agvserver.server.alertcenter.planning.AgvAngleErrorDetectService
import com.galsatec.agvserver.server.alertcenter.planning.AgvOfflineErrorDetectService
import com.galsatec.agvserver.server.alertcenter.planning.HeadingWrongDetectService
import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrorCollectService
import com.galsatec.agvserver.server.angleadjust.AngleAdjustBeforeTakingOrPuttingService
import com.galsatec.agvserver.server.api.APIDispatchService
import com.galsatec.agvserver.server.appcode.AppcodeService
import com.galsatec.agvserver.server.autocharging.ChargingPolesEnablingService
import com.galsatec.agvserver.server.autocharging.FullChargingWatchService
import com.galsatec.agvserver.server.autogate.AutogateService
import com.galsatec.agvserver.server.autorecover.RecoverAfterRebootService
import com.galsatec.agvserver.server.autoscan.AutoscanBoxcodeService
import com.galsatec.agvserver.server.chargeaudit.ChargeAuditService
import com.galsatec.agvserver.server.chargeaudit.Rule109ChargeAuditService
import com.galsatec.agvserver.server.continuing.ContinuingOrderFetchingService
import com.galsatec.agvserver.server.continuing.ContinuingOrderRebuildService
import com.galsatec.agvserver.server.continuing.ContinuingSwitchRobotService
import com.galsatec.agvserver.server.core.IPContextService
import com.galsatec.agvserver.server.core.InstanceIDService
import com.galsatec.agvserver.server.custom_script.rule_241220a_bayi_reset_parking_goal
import com.galsatec.agvserver.server.dailystat.AgvDailyStatusService
import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.disabledshelf.DisabledShelfService
import com.galsatec.agvserver.server.downstream.DownstreamFilterService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.firealarm.FireAlarmService
import com.galsatec.agvserver.server.fork_height_zone.Rule110ForkHeightZoneService
import com.galsatec.agvserver.server.ha.HaFailoverTiming
import com.galsatec.agvserver.server.hacluster.HAClusterService
import com.galsatec.agvserver.server.hostwatcher.HostWatcherService
import com.galsatec.agvserver.server.i18n.I18nService
import com.galsatec.agvserver.server.ibox.gateway.IBOXGatewayService
import com.galsatec.agvserver.server.ibox.shensi.IBOXNotifyService
import com.galsatec.agvserver.server.ibox.shensi.IBOXShensiService
import com.galsatec.agvserver.server.ioswap.IOCellAliasMappingService
import com.galsatec.agvserver.server.ioswap.IOCellStatusServiceV2
import com.galsatec.agvserver.server.ioswap.IOSwapOrderTrackingService
import com.galsatec.agvserver.server.ioswap.WmsResponseService
import com.galsatec.agvserver.server.jammedaisle.JammedAislePlanningService
import com.galsatec.agvserver.server.lift.DefaultLiftCallService
import com.galsatec.agvserver.server.lift.LiftPointService
import com.galsatec.agvserver.server.lift_before_rotate.Rule102LiftBeforeRotateService
import com.galsatec.agvserver.server.livealert.LiveAlertMsgService
import com.galsatec.agvserver.server.logging.sys.SysLogsService
import com.galsatec.agvserver.server.login.AgvLoginService
import com.galsatec.agvserver.server.maintenance.MaintenanceModeService
import com.galsatec.agvserver.server.mobileshelving.Rule73MobileShelvingService
import com.galsatec.agvserver.server.movingtimeout.MovingTimeoutWatchService
import com.galsatec.agvserver.server.networkalarm.NetworkAlarmService
import com.galsatec.agvserver.server.networkspeaker.NetworkSpeakerAlarmService
import com.galsatec.agvserver.server.notify.les.LesBatchPickingNotifyService
import com.galsatec.agvserver.server.notify.les.LesNotifyService
import com.galsatec.agvserver.server.notify.les.LesSequenceInNotifyService
import com.galsatec.agvserver.server.notify.wms.BoxNotifyService
import com.galsatec.agvserver.server.opticalcomm.OpticalCommService
import com.galsatec.agvserver.server.orderpool.OrderPoolBindingService
import com.galsatec.agvserver.server.outerplanner.Rule103OuterPlannerService
import com.galsatec.agvserver.server.palletturn.PalletTurnAroundService
import com.galsatec.agvserver.server.projectsetting.boxcheck.ProjectBoxcheckService
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.pubsub.client.RedissonPubsubService
import com.galsatec.agvserver.server.rcs.schedule.LockingWatchService
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.rcs.service.debug.DebugPlanningService
import com.galsatec.agvserver.server.rcs.service.planning.BizPlanningHelperRegistry
import com.galsatec.agvserver.server.rcs.service.taskwatch.TaskCancellingService
import com.galsatec.agvserver.server.restful.RestfulResultService
import com.galsatec.agvserver.server.rgs.gateway.WMSGatewayService
import com.galsatec.agvserver.server.rgs.shensi.RGSConfirmLightRackLocationsService
import com.galsatec.agvserver.server.rgs.shensi.RGSContainer2LocationService
import com.galsatec.agvserver.server.rgs.shensi.RGSNotifyService
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.rgs.shensi.RGSUpdateTaskStatusService
import com.galsatec.agvserver.server.safedoor.SafedoorService
import com.galsatec.agvserver.server.safedoor.v1.SafedoorAutoResumeServiceV1
import com.galsatec.agvserver.server.safedoor.v2.SafedoorAutoResumeServiceV2
import com.galsatec.agvserver.server.service.WebLoginStateService
import com.galsatec.agvserver.server.sharedroads.SharedRoadsService
import com.galsatec.agvserver.server.simulation.LifterSimuService
import com.galsatec.agvserver.server.simulation.SimulationRobotService
import com.galsatec.agvserver.server.softlicense.SoftLicenseService
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.agvserver.server.stacklog.AgvStackLogService
import com.galsatec.agvserver.server.statepub.RobotStatePublishService
import com.galsatec.agvserver.server.staticrules.StaticRuleHelperRegistry
import com.galsatec.agvserver.server.staticrules.rule107.Rule107DenyOutboundWhenFriendNotFullService
import com.galsatec.agvserver.server.staticrules.rule78.Rule78BeforeCheckingStackService
import com.galsatec.agvserver.server.staticrules.rules.rule100.Rule100ForceAvoidTurningService
import com.galsatec.agvserver.server.staticrules.rules.rule104.Rule104AdjustXYWhenCellHighService
import com.galsatec.agvserver.server.staticrules.rules.rule105.Rule105TaskDenyFilterService
import com.galsatec.agvserver.server.staticrules.rules.rule106.Rule106BackToBackForkProtectionService
import com.galsatec.agvserver.server.staticrules.rules.rule111.Rule111ReturnToMarkerService
import com.galsatec.agvserver.server.staticrules.rules.rule114.Rule114SlowDownSpeedWhenCarryingService
import com.galsatec.agvserver.server.staticrules.rules.rule116.Rule116TuskTrafficCtlAreaService
import com.galsatec.agvserver.server.staticrules.rules.rule117.Rule117AutoRebootIPCService
import com.galsatec.agvserver.server.staticrules.rules.rule120.Rule120ProfileNoWhenCellHighService
import com.galsatec.agvserver.server.staticrules.rules.rule94.Rule94ForkAutoSwapBillService
import com.galsatec.agvserver.server.staticrules.rules.rule98.Rule98ScanERPCodeService
import com.galsatec.agvserver.server.upstream.UpstreamFilterService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAConnectionService
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.waitback.Rule86WaitBackBoxesService
import com.galsatec.agvserver.server.websocket.WebSocketSessionService
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.threading.AsyncService
import com.galsatec.common.timer.TimerService

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory
import org.springframework.boot.CommandLineRunner
import org.springframework.stereotype.Component

/**
 * Spring component run as a CommandLineRunner. Its flags, record and sets are concurrent types
 * because the boot loop runs on a pool thread while applyHaActive can be entered through the
 * static onHaActiveChanged from another caller.
 */
@Component
open class BootService : CommandLineRunner {

    /**
     * The logger is named by the runtime class's simple name, so a subclass of this open class
     * logs under its own name.
     */
    private val logger = LoggerFactory.getLogger(this.javaClass.simpleName)

    /**
     * Logs only non-null messages, and only when INFO is enabled, prefixing each with the class
     * name in angle brackets. The Throwable passed in from startOneService is turned into text
     * through string interpolation, so only its toString is written, not a stack trace.
     */
    private fun info(msg: Any?) {
        if (logger.isInfoEnabled && msg != null) {
            logger.info("<${this.javaClass.simpleName}> $msg")
        }
    }

    override fun run(vararg args: String) {
        // compareAndSet lets only the first call proceed. A second run call returns here without
        // touching instance or raising "afterRun" again.
        if (!bRunFlag.compareAndSet(false, true)) {
            return
        }

        // Published before the event is raised, so onHaActiveChanged can reach this object from
        // here on. Until then the field is null and HA changes are ignored.
        instance = this

        BootTiming.emit("BootService开始")
        // The next stage, afterRunThen_100_WatchContext, carries this event name as its prefix.
        raise("afterRun")
    }

    /**
     * Guards run so the boot sequence starts at most once per instance.
     */
    private val bRunFlag = AtomicBoolean(false)
    /**
     * Guards the "afterContextReady" event so it is raised at most once. If the timer callback
     * runs again after the context appears, the flag is already true and nothing is raised a
     * second time.
     */
    private val bReadyFlag = AtomicBoolean(false)

    /**
     * Keys are lowercased simple class names and values are always true. An entry exists for every
     * service that startOneService has tried, whether its start failed or not. It is read only
     * through started.
     */
    private val startedset = ConcurrentHashMap<String, Boolean>()

    // 热备模式下当前 Pod 是备用 Pod 时，对外控制类业务服务不立即 run，而是延迟到 haActive=true 再启动。
    private val deferredSideEffects = ConcurrentHashMap.newKeySet<Runnable>()

    // 已真正启动过的对外控制类业务服务 —— applyHaActive 对它们统一 stop/resume。
    private val startedSideEffects = ConcurrentHashMap.newKeySet<Runnable>()

    /**
     * 热备拦截：返回 true 表示该服务被延迟启动，调用方应跳过本次 startOneService。
     * 仅影响 [sideEffectInterceptClasses] 内的对外控制类服务，其他服务照常启动。
     */
    private fun interceptSideEffectOnBoot(srv: Runnable): Boolean {
        // Returns false, so the service starts normally, when side effects are allowed or its
        // class is not in the intercept set. Matching uses the exact runtime class, so a subclass
        // of a listed class is not intercepted.
        if (sideEffectAllowed()) return false
        if (srv.javaClass !in sideEffectInterceptClasses) return false
        val name = srv.javaClass.simpleName
        // The set holds each instance once, so intercepting the same object twice leaves one
        // pending entry.
        deferredSideEffects.add(srv)
        info("热备备用，延迟启动对外控场服务 $name")
        // A zero-cost, non-failed timing line keeps the held-back service visible in the boot log.
        // It adds nothing to the costs list that feeds the boot statistics.
        BootTiming.emit(BootTiming.serviceBody(name, 0L, false))
        return true
    }

    /**
     * 切换时由 onHaActiveChanged 回调。
     * - haActive=false：统一通过 HaSideEffectControl.stopHaSideEffect() 停止。
     * - haActive=true ：补启拦截的 deferred 服务，再统一对 startedSideEffects 调用 resume。
     */
    fun applyHaActive(active: Boolean, epoch: Int = 0, owner: String = "", reason: String = "") {
        // With the HA gate off the call does nothing: neither the stop path nor the deferred-start
        // path runs.
        if (!RCSEnv.RCS_HA_GATE) return
        if (!active) {
            // A snapshot is taken so the count logged and the services stopped are the same.
            // Entries are not removed, so the same services are resumed on the next promotion.
            val list = startedSideEffects.toList()
            info("热备降备，统一 stop 对外控场服务 ${list.size} 个")
            // Services that don't implement HaSideEffectControl are skipped by the safe cast and
            // keep running.
            list.forEach { (it as? HaSideEffectControl)?.stopHaSideEffect() }
            HaFailoverTiming.markApplyHaDone(epoch, false, owner, reason)
            return
        }
        // Copies the pending set so entries can be removed from it while iterating.
        val pending = deferredSideEffects.toList()
        if (pending.isNotEmpty()) {
            info("热备升主，补启对外控场服务 ${pending.size} 个")
            pending.forEach {
                // startOneService catches the service's own exceptions, so each pending entry is
                // removed here even if its start failed. Such a service is not attempted again by
                // a later promotion.
                startOneService(it)
                deferredSideEffects.remove(it)
            }
        }
        // Read after the deferred starts, so it includes the services just started. Those already
        // had resumeHaSideEffect called inside startOneService and get it once more in the loop
        // below.
        val started = startedSideEffects.toList()
        info("热备升主，统一 resume 对外控场服务 ${started.size} 个")
        started.forEach { (it as? HaSideEffectControl)?.resumeHaSideEffect() }
        // Reported only after all deferred starts and resumes have finished. The demotion path
        // makes the same report with false.
        HaFailoverTiming.markApplyHaDone(epoch, true, owner, reason)
    }

    /**
     * Logs the event name, then hands it to EventHelper with this object as the source and any
     * arguments spread through.
     */
    private fun raise(e: String, vararg args: Any?) {
        info("raise $e")
        EventHelper.raise(this, e, *args)
    }

    fun afterRunThen_100_WatchContext() {
        // The callback returns false as soon as ContextService.context is set, and true while it
        // is still null.
        TimerService.timer(1000L) {

            if (ContextService.context != null) {
                if (bReadyFlag.compareAndSet(false, true)) {
                    raise("afterContextReady")
                }
                return@timer false
            }
            true
        }
    }

    fun afterContextReadyThen_100_StartServices() {

        // The whole start sequence runs on a pool thread, so the caller that triggered this stage
        // returns at once. Services still start one at a time, never in parallel.
        AsyncService.gCachedThreadPool.submit {

            // 这里一定要全部保留硬编码  请不要使用ClassUtils等，以便在语意上能明确知道启动了什么类
            //
            // 热备备用下，
            // 对外控场类服务被 interceptSideEffectOnBoot 延迟启动，由 applyHaActive 在升主时补 run。
            val services: List<Runnable> = listOf(
                    InstanceIDService,
                    IPContextService,
                    DbverPatchService,
                    LockingWatchService,
                    RobotStateWatchService, // 需要在launchIndexer之前先开启
                    CommandResultWatchService, // 需要在launchIndexer之前

                    UpstreamFilterService,
                    DownstreamFilterService,
                    WebSocketSessionService,
                    APIDispatchService,
                    RestfulResultService,

                    AgvLoginService,
                    AppcodeService,

                    LifterSimuService,
                    DebugPlanningService,
                    TaskCancellingService,
                    OrderPoolBindingService,
                    AgvErrorCollectService,
                    PlanningErrorCollectService,
                    AlertLogPersistentService,


                    IOSwapOrderTrackingService,

                    RedissonPubsubService,
                    BoxNotifyService,
                    LesNotifyService,
                    LesSequenceInNotifyService,
                    LesBatchPickingNotifyService,
                    RGSTokenService,
                    RGSNotifyService,
                    RGSContainer2LocationService,
                    RGSUpdateTaskStatusService,
                    IBOXNotifyService,
                    IBOXShensiService,
                    IBOXGatewayService,
                    WMSGatewayService,
                    ContinuingOrderFetchingService,
                    ContinuingOrderRebuildService,
                    WebLoginStateService,
                    StaticRuleHelperRegistry,
                    BizPlanningHelperRegistry,

                    // ContinuingSwitchRobotService -> ContinuingOrderFetchingService
                    // 所以需要在 ContinuingOrderFetchingService 之后启动
                    ContinuingSwitchRobotService,

                    SafedoorService,
                    DisabledShelfService,
                    NetworkAlarmService,

                    RGSConfirmLightRackLocationsService,
                    IOCellAliasMappingService,
                    IOCellStatusServiceV2,

                    SafedoorAutoResumeServiceV2,
                    AutogateService,
                    WmsResponseService,

                    ProjectScanModeService, // WmsResponseService启动后启动
                    ProjectBoxcheckService,       // WmsResponseService启动后启动

                    MovingTimeoutWatchService,
                    HeadingWrongDetectService,
                    ChargingPolesEnablingService,
                    AgvAngleErrorDetectService,

                    SafedoorAutoResumeServiceV1,
                    Rule73MobileShelvingService,
                    JammedAislePlanningService,
                    NetworkSpeakerAlarmService,

                    AgvOfflineErrorDetectService,
                    I18nService,
                    AgvInnerCellService,
                    AngleAdjustBeforeTakingOrPuttingService,
                    OpticalCommService,
                    RecoverAfterRebootService,
                    SharedRoadsService,
                    
                    RobotStatePublishService,
                    Rule86WaitBackBoxesService,

                    SysLogsService,

                    FullChargingWatchService,
                    AutoscanBoxcodeService,
                    PalletTurnAroundService,

                    Rule78BeforeCheckingStackService, // 需要在launchIndexer之前
                    AgvStackLogService,

                    HAClusterService,

                    FireAlarmService,
                    Rule94ForkAutoSwapBillService,
                    LiveAlertMsgService,

                    HostWatcherService,
                    Rule98ScanERPCodeService,
                    Rule100ForceAvoidTurningService,
                    Rule102LiftBeforeRotateService,

                    Rule110ForkHeightZoneService,
                    Rule103OuterPlannerService,
                    rule_241220a_bayi_reset_parking_goal,
                    Rule120ProfileNoWhenCellHighService,
                    Rule104AdjustXYWhenCellHighService,
                    Rule105TaskDenyFilterService,
                    Rule106BackToBackForkProtectionService,
                    Rule116TuskTrafficCtlAreaService,
                    Rule117AutoRebootIPCService,
                    SoftLicenseService,


                    Rule107DenyOutboundWhenFriendNotFullService,

                    ChargeAuditService,
                    Rule109ChargeAuditService,

                    SimulationRobotService,
                    RobotLsmService,

                    MaintenanceModeService,  // -> DisabledShelfService， 所以必须在其之后
                    AgvDailyStatusService,

                    VDAConnectionService,
                    VDAStateService,
                    VDACommandService,
                    Rule111ReturnToMarkerService,

                    LiftPointService,
                    DefaultLiftCallService,

                    Rule114SlowDownSpeedWhenCarryingService,

                    FinalBootedService,

                    )


            // Holds one entry per service actually started at boot. Services held back by
            // interceptSideEffectOnBoot are absent, so the statistics cover only the started ones.
            val costs = mutableListOf<ServiceCost>()
            BootTiming.emit("开始加载服务")
            // Each service starts only after the previous one's run has returned, which is what
            // the ordering notes in the list rely on. A failing service does not stop the loop,
            // because startOneService catches its exception.
            for (srv in services) {
                if (interceptSideEffectOnBoot(srv)) continue
                costs.add(startOneService(srv))
            }
            // Emits one summary line built from all collected costs and the wall-clock time at the
            // end of the loop.
            BootTiming.emit(BootTiming.statisticsBody(costs, BootTiming.wallNow()))
        }
    }

    /**
     * Runs one service, times it and records its name. For intercepted classes it also registers
     * the instance for later stop and resume. It returns the name, the elapsed milliseconds and a
     * failure flag.
     */
    private fun startOneService(srv: Runnable): ServiceCost {
        val name = srv.javaClass.simpleName
        info("starting service $name")
        val began = System.nanoTime()
        // runCatching catches any Throwable from run, so a failing service never aborts the boot
        // loop or applyHaActive.
        val result = runCatching { srv.run() }
        // Integer division truncates: a start taking 2,999,999 ns is reported as 2 ms, and
        // anything under 1,000,000 ns as 0 ms.
        val costMs = (System.nanoTime() - began) / 1_000_000L
        val failed = result.isFailure
        BootTiming.emit(BootTiming.serviceBody(name, costMs, failed))
        result.onFailure {
            info("failed starting $name")
            info(it)
        }
        startedset[name.lowercase()] = true // 无论启动是否成功 -- 现阶段只做记录
        // 热备模式下登记对外控制类服务，HA 切换时统一 stop/resume。
        if (srv.javaClass in sideEffectInterceptClasses) {
            startedSideEffects.add(srv)
            (srv as? HaSideEffectControl)?.resumeHaSideEffect()
        }
        return ServiceCost(name, costMs, failed)
    }

    /**
     * The lookup is case-insensitive: started("i18nservice") is true once I18nService has been
     * tried, even if its start failed. A service still held back returns false until applyHaActive
     * starts it.
     */
    fun started(service_name: String) = startedset.containsKey(service_name.lowercase())

    /**
     * Holds the shared intercept set, the running instance and the static entry points used by HA
     * code.
     */
    companion object {

        /**
         * 热备模式下不启动的对外控制类服务黑名单（即"备用 Pod 不对外控场"的服务清单）。
         * 启动时 interceptSideEffectOnBoot 会拦截；切 haActive=true 时 applyHaActive 补启。
         */
        private val sideEffectInterceptClasses: Set<Class<*>> = mutableSetOf(
            SafedoorService::class.java,
            SafedoorAutoResumeServiceV1::class.java,
            SafedoorAutoResumeServiceV2::class.java,
            AutogateService::class.java,
            NetworkSpeakerAlarmService::class.java,
            RobotStatePublishService::class.java,
            RGSTokenService::class.java,
        )

        // Set once in run and read by onHaActiveChanged from whichever thread delivers the HA
        // change. Volatile makes the write visible to that thread.
        @Volatile
        private var instance: BootService? = null

        /** 当前 Pod 是否应启动真正对外控场类服务。 */
        @JvmStatic
        fun sideEffectAllowed(): Boolean = true

        /**
         * HA 切主时回调，驱动 BootService 进行 stop/resume + deferred 补启。
         */
        @JvmStatic
        fun onHaActiveChanged(active: Boolean, epoch: Int = 0, owner: String = "", reason: String = "") {
            // Before run has set the instance, the change is dropped silently, not queued, and no
            // HaFailoverTiming report is made.
            instance?.applyHaActive(active, epoch, owner, reason)
        }
    }
}
