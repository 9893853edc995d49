/*
 * Holds one agv_charge_audit row as mapped by ChargeAuditDAO; each timestamp stays null until that
 * event has been recorded.
 */
package com.galsatec.agvserver.server.chargeaudit

import java.time.LocalDateTime

data class ChargeAuditRecord(
	val id: Long = 0,
	val robotId: String = "",
	val requestChargeTime: LocalDateTime? = null,
	val approveChargeTime: LocalDateTime? = null,
	val requestBackTime: LocalDateTime? = null,
	val approveBackTime: LocalDateTime? = null
)
