/*
 * Describes the charge-audit store used by the rule-109 handlers. instance() looks up its Spring
 * bean through MagicHelper.springcontext, so code outside Spring injection, such as a Kotlin
 * object, can reach it.
 */
package com.galsatec.agvserver.server.chargeaudit

import com.galsatec.agvserver.server.magic.MagicHelper

interface IChargeAuditDAO {

	fun load(robotId: Long): ChargeAuditRecord?

	fun touchChargeRequest(robotId: Long)

	fun touchBackRequest(robotId: Long)

	fun approveCharge(robotId: Long)

	fun approveBack(robotId: Long)

	companion object {
		fun instance(): IChargeAuditDAO {
			return MagicHelper.springcontext.getBean(IChargeAuditDAO::class.java).let {
				requireNotNull(it) { "expecting IChargeAuditDAO.instance() != null" }
			}
		}
	}
}
