/*
 * Decides on each poll whether this node of a two-node standby pair should be active, based on the
 * owner text read from an arbitration record. apply compares a bare owner with the node's IP.
 * applyRecord also tracks an epoch number: when the record is unreadable it consults the peer's
 * epoch and owner, and it ignores records older than the cached epoch. The caller keeps all state
 * and passes the returned Poll back in as the prev arguments on the next call. Every path except
 * the unreadable-record fallback resets the failure count to zero.
 */
package com.galsatec.agvserver.server.ha

/**
 * 两机热备的点名表判定。
 *
 * 点名表读得到时以它写的主人为准；读不到时不改主意，连续失败 failLimit 次才停对外控场。
 *
 * 点名表可以是带编号的一行 `编号 主人 ...`（首字段纯数字判编号格式），
 * 否则按旧的裸 owner 兼容。
 *
 * 纯函数无 IO。
 */
object HaRoleDecision {
    /** 一轮点名的判定结果 */
    data class Poll(
        val active: Boolean,
        val consecutiveFailures: Int,
        val lastOwner: String,
        val reason: String,
        val epoch: Int = 0,        // 本轮判到的记录编号（回传上层写缓存）
        val recordOwner: String = "", // 记录里写的主人原文
    )

    private data class Record(val epoch: Int, val owner: String)

    /** 解析点名内容——至少两段且首字段纯数字是编号格式，否则按旧裸 owner 兼容 */
    private fun parseRecord(text: String, prevEpoch: Int, prevOwner: String): Record {
        val parts = text.split(Regex("\\s+"))
        if (parts.size >= 2 && parts[0].all(Char::isDigit)) {
            return Record(parts[0].toInt(), parts[1])
        }
        // 旧裸 owner——没有编号，沿用当前这任的编号
        if (text == "none") return Record(prevEpoch, "none")
        /**
         * A bare owner reuses the cached epoch, so the older-epoch check in applyRecord never
         * drops it.
         */
        return Record(prevEpoch, text)
    }

    /**
     * 不带编号的判定：点名表指谁就听谁，读不到就计数，连续 [failLimit] 次才停。
     */
    fun apply(
        prevActive: Boolean,
        prevFailures: Int,
        failLimit: Int,
        nodeIp: String,
        body: String?,
    ): Poll {
        val decided = body?.trim().orEmpty()
        if (decided.isEmpty()) {
            // 点名表读不到 → 连续 failLimit 次才停，之前态不变
            val failures = prevFailures + 1
            // With failLimit 3 and prevFailures 2, failures becomes 3 and the node turns inactive.
            // A node that was already inactive stays inactive.
            val active = if (failures >= failLimit) false else prevActive
            val reason =
                if (active) "仲裁不可达，连续失败${failures}次，未到阈值"
                else "仲裁不可达，连续失败${failures}次，本机停对外控场"
            return Poll(active, failures, "", reason)
        }
        // The comparison is an exact string match on the trimmed body.
        return if (decided == nodeIp) {
            Poll(true, 0, decided, "点名是本机") // 本机=主人
        } else {
            Poll(false, 0, decided, "点名是${decided}，不是本机")
        }
    }

    /**
     * 带编号的判定。
     *
     * 点名表读不到时：
     * 1. 对端读得到且编号、主人与缓存相同 → 沿用缓存主人；
     * 2. 对端读得到且编号更高 → 采用对端主人；
     * 3. 否则失败回退计数，连续 [failLimit] 次才停。
     *
     * 点名表读得到时：编号旧于缓存则忽略，否则按记录里的主人判定。
     */
    fun applyRecord(
        prevActive: Boolean,
        prevFailures: Int,
        prevEpoch: Int,
        prevOwner: String,
        failLimit: Int,
        nodeIp: String,
        body: String?,
        peerReached: Boolean,
        peerEpoch: Int,
        peerOwner: String,
    ): Poll {
        val decided = body?.trim().orEmpty()
        if (decided.isEmpty()) {
            // The cached owner must be non-empty, so an empty cache cannot be confirmed by a peer
            // that is also empty.
            if (peerReached && peerEpoch == prevEpoch && peerOwner == prevOwner && prevOwner.isNotEmpty()) {
                val active = prevOwner == nodeIp
                return Poll(
                    active, 0, prevOwner,
                    if (active) "仲裁不可达，对端编号相同，沿用本机" else "仲裁不可达，对端编号相同，本机不是这一任",
                    prevEpoch, prevOwner,
                )
            }
            // Only a strictly higher peer epoch is adopted.
            if (peerReached && peerEpoch > prevEpoch && peerOwner.isNotEmpty()) {
                val active = peerOwner == nodeIp
                return Poll(
                    active, 0, peerOwner,
                    if (active) "仲裁不可达，采用对端更新的编号" else "仲裁不可达，对端编号指向${peerOwner}",
                    peerEpoch, peerOwner,
                )
            }
            val failures = prevFailures + 1
            val active = if (failures >= failLimit) false else prevActive
            val reason =
                if (active) "仲裁不可达，编号对不上，连续失败${failures}次，未到阈值"
                else "仲裁不可达，编号对不上，连续失败${failures}次，本机停对外控场"
            // The cached epoch and owner are returned unchanged, so the cache carries over to the
            // next poll.
            return Poll(active, failures, prevOwner, reason, prevEpoch, prevOwner)
        }
        val (newEpoch, newOwner) = parseRecord(decided, prevEpoch, prevOwner)
        // An equal epoch is accepted. For example, with cached 5 and record 4, the record is
        // ignored, active stays as it was, and failures reset to 0.
        if (newEpoch < prevEpoch) return Poll(
            prevActive, 0, prevOwner,
            "编号${newEpoch}旧于${prevEpoch}，忽略", // 旧记录忽略
            prevEpoch, prevOwner,
        )
        return if (newOwner == nodeIp) {
            Poll(true, 0, newOwner, "编号${newEpoch}指向本机", newEpoch, newOwner)
        } else {
            val shown = if (newOwner == "none") "none" else newOwner
            // recordOwner holds the owner exactly as written, for the caller's cache.
            Poll(false, 0, shown, "编号${newEpoch}指向${shown}，不是本机", newEpoch, newOwner)
        }
    }
}
