/*
 * Shared rules for SEER fork pick and drop actions: end heights in metres, load ids and whether a
 * pick uses PGV scanning.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050LoadId

/**
 * Seer 叉车/取放货专用共享策略。
 */
object SeerLiftSupport {

    fun endHeightMForLiftControl(): Double = Vda5050Env.seerLiftDefaultEndHeightM()

    /**
     * A pick lifts to the default end height; a drop ends at 0.0.
     */
    fun endHeightMForLiftControlAction(isPick: Boolean): Double = if (isPick) endHeightMForLiftControl() else 0.0

    fun loadIdForLiftControlOrNull(cmd: LiftControlCmd?, goodsNo: String?): String? =
        Vda5050LoadId.fromLiftControlOrGoods(cmd, goodsNo)

    /**
     * Blank or null gives null; " A1 " gives "A1".
     */
    fun loadIdFromBoxId(boxId: String?): String? = boxId?.trim()?.takeIf { it.isNotEmpty() }

    fun endHeightMForShelvePositionZ(shelvePositionZ: Double): Double =
        shelvePositionZ.takeIf { it > 0.0 } ?: endHeightMForLiftControl()

    fun usePgvForPick(liftCmd: LiftControlCmd?, scanMode: Int? = null): Boolean =
        when {
            // An explicit scanMode overrides the command: scanMode 0 with check 1 still gives
            // false.
            scanMode != null -> scanMode != 0
            liftCmd != null -> liftCmd.check == 1
            else -> false
        }
}
