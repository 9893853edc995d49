package com.galsatec.agvserver.server.dailystat

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState

/**
 * 每日运行状态占比采样计算 — **无状态**.
 *
 * 各态判定 [classify] / 桶定位 [bucketOf] / 累加 [apply] / 单轮汇总 [accumulate] /
 * 失败回灌 [requeue] (把摘下的桶按 key 合并回传入的 Map)。本对象不持有可变状态。
 *
 * ===== 状态语义 (占比) =====
 * 统计机器人在"运行 / 空闲 / 故障 / 充电 / 离线"五类状态下的采样次数。
 *
 * ===== 状态优先级 (由高到低, 任一时刻取最高优先级, 五类恰好互斥可求和) =====
 * - **离线** : 不在线
 * - **故障** : [RobotState.error]
 * - **充电** : [RobotState.charging]
 * - **运行** : [RobotState.taskid] > 0 (有任务执行中)
 * - **空闲** : 在线, 无异常 / 充电 / 任务
 *
 * 尚无状态帧的机器人不计入。
 *
 * ===== 维度 =====
 * - 按 `robot_id` + `create_date` 汇总, 一天一个桶。
 * - 虚拟机器人 ([RobotInfo.virtualFlag]) 不参与统计。
 */
object AgvDailyStatusSampler {

    // ===================================================================================
    // Per-robot 状态分类
    // ===================================================================================

    /** 单个机器人在一次采样时刻的统计状态 (互斥)。 */
    enum class Kind { OFFLINE, FAULT, CHARGE, RUN, IDLE }

    /**
     * 单个机器人 → [Kind]。按优先级(离线 → 故障 → 充电 → 运行 → 空闲)判定, 正是
     * [AgvDailyStatusBucket] 各计数器的来源。
     *
     * **无状态**, 纯函数 — 不读 / 不写任何全局缓存。
     * @param online 是否在线; false 视为离线
     * @param state 采样时刻的实时状态帧; null -> 返回 null (跳过)
     */
    fun classify(online: Boolean, state: RobotState?): Kind? = when {
        // A null frame returns null before the online check, so a robot with no frame yet is
        // skipped even when offline.
        state == null -> null             // 尚未收到状态帧, 跳过
        // Offline is checked before fault, charge and task, so an offline robot never counts as
        // any other kind.
        !online -> Kind.OFFLINE
        state.error() -> Kind.FAULT
        state.charging() -> Kind.CHARGE
        // Only a positive taskid means running; zero or negative falls through to idle.
        state.taskid > 0 -> Kind.RUN
        else -> Kind.IDLE
    }

    // ===================================================================================
    // 汇总容器操作 — mechanics
    // ===================================================================================

    /**
     * 取 / 建 `(robotId, createDate)` 对应的 [AgvDailyStatusBucket] 汇总容器 (在传入的
     * [target] 上操作)。新建的桶使用 [sampleSeconds]。
     */
    fun bucketOf(
        target: MutableMap<String, AgvDailyStatusBucket>,
        robotId: Long,
        createDate: String,
        sampleSeconds: Int
    ): AgvDailyStatusBucket = target.getOrPut(
        AgvDailyStatusBucket.keyOf(robotId, createDate)
    ) { AgvDailyStatusBucket(robotId, createDate, sampleSeconds) }

    /**
     * 把一次单次采样计入 [bucket] 的对应状态计数器 (总是同时累加总采样次数)。
     */
    fun apply(bucket: AgvDailyStatusBucket, kind: Kind) {
        when (kind) {
            Kind.OFFLINE -> bucket.offlineCount++
            Kind.FAULT   -> bucket.faultCount++
            Kind.CHARGE  -> bucket.chargeCount++
            Kind.RUN     -> bucket.runCount++
            Kind.IDLE    -> bucket.idleCount++
        }
        // sampleCount grows with every kind, so it always equals the sum of the five counters from
        // apply.
        bucket.sampleCount++
    }

    // ===================================================================================
    // 单轮汇总
    // ===================================================================================

    /**
     * 把 [robots] 里每台非虚拟机器人本轮的状态计入 [target] 中 `(robotId, createDate)`
     * 对应的桶, 并把桶的采样间隔更新为 [sampleSeconds]。
     *
     * @param sampleSeconds 本轮采样间隔秒数
     * @param stateOf 取某 robotId 的状态帧 (无则 null -> 跳过该机器人)
     * @param onlineOf 取某 robotId 的在线状态
     * @return 本轮实际累计了多少台机器人
     */
    fun accumulate(
        target: MutableMap<String, AgvDailyStatusBucket>,
        createDate: String,
        sampleSeconds: Int,
        robots: Iterable<RobotInfo>,
        stateOf: (Long) -> RobotState?,
        onlineOf: (Long) -> Boolean
    ): Int {
        var sampled = 0
        for (info in robots) {
            // 只统计真机机器人
            if (info.virtualFlag) continue
            // The state lookup runs for every non-virtual robot, and a null result skips it
            // without touching the map or the count.
            val kind = classify(onlineOf(info.robotId), stateOf(info.robotId)) ?: continue
            val bucket = bucketOf(target, info.robotId, createDate, sampleSeconds)
            // The interval is reassigned on an existing bucket too, so a changed rate replaces the
            // value set when the bucket was made.
            bucket.sampleSeconds = sampleSeconds   // sync current interval into the bucket for the DB row
            apply(bucket, kind)
            // Counts only robots actually classified, not virtual ones or those without a frame.
            sampled++
        }

        return sampled
    }

    // ===================================================================================
    // 失败回灌
    // ===================================================================================

    /**
     * 把 [snapshot] 中的桶按 key **重新合并**回 [target]: 已有桶合并计数,
     * 否则原样放回。
     */
    fun requeue(target: MutableMap<String, AgvDailyStatusBucket>, snapshot: List<AgvDailyStatusBucket>) {
        // Merging by key keeps samples taken after the snapshot was detached; putting the snapshot
        // back by replacement would drop them.
        for (b in snapshot) {
            val old = target[b.key()]
            if (old == null) {
                // With no bucket under this key, the snapshot object itself is reinserted, not a
                // copy.
                target[b.key()] = b
            } else {
                old.mergeFrom(b)
            }
        }
    }
}
