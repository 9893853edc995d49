/*
 * Stores per-robot charge and return audit timestamps in the agv_charge_audit table through
 * Spring's JdbcTemplate. Every write is an upsert keyed on robot_id that stamps one column with
 * the database's now() and leaves the other columns as they were. load reads the row back through
 * ROW_MAPPER. Robot ids are bound as strings in every query, so keys written and keys read have
 * the same form.
 */
package com.galsatec.agvserver.server.chargeaudit

import java.sql.Timestamp
import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional(rollbackFor = [Exception::class])
class ChargeAuditDAO : IChargeAuditDAO {

	@Autowired
	var jdbc: JdbcTemplate? = null

	/**
	 * Fails with IllegalArgumentException when jdbc was never injected, instead of a
	 * NullPointerException inside a query.
	 */
	private fun db(): JdbcTemplate = requireNotNull(jdbc) { "expecting jdbc != null" }

	private fun robotKey(robotId: Long): String =
		robotId.toString()

	/**
	 * Returns null when the robot has no row; if several rows match, only the first is used.
	 */
	override fun load(robotId: Long): ChargeAuditRecord? =
		db().query(
			"""
			select id, robot_id, request_charge_time, approve_charge_time,
			       request_back_time, approve_back_time
			from agv_charge_audit
			where robot_id=?
		""".trimIndent(),
			ROW_MAPPER,
			robotKey(robotId)
		).firstOrNull()

	override fun touchChargeRequest(robotId: Long) {
		// Relies on a unique key over robot_id: with it, a second call only refreshes
		// request_charge_time. The other three write methods follow the same pattern for their own
		// column.
		db().update(
			"""
			insert into agv_charge_audit(robot_id, request_charge_time)
			values(?, now())
			on duplicate key update request_charge_time=now()
		""".trimIndent(), robotKey(robotId)
		)
	}

	override fun touchBackRequest(robotId: Long) {
		db().update(
			"""
			insert into agv_charge_audit(robot_id, request_back_time)
			values(?, now())
			on duplicate key update request_back_time=now()
		""".trimIndent(), robotKey(robotId)
		)
	}

	override fun approveCharge(robotId: Long) {
		db().update(
			"""
			insert into agv_charge_audit(robot_id, approve_charge_time)
			values(?, now())
			on duplicate key update approve_charge_time=now()
		""".trimIndent(), robotKey(robotId)
		)
	}

	override fun approveBack(robotId: Long) {
		db().update(
			"""
			insert into agv_charge_audit(robot_id, approve_back_time)
			values(?, now())
			on duplicate key update approve_back_time=now()
		""".trimIndent(), robotKey(robotId)
		)
	}

	companion object {
		private val ROW_MAPPER = RowMapper { rs, _ ->
			ChargeAuditRecord(
				id = rs.getLong("id"),
				robotId = rs.getString("robot_id"),
				requestChargeTime = rs.getTimestamp("request_charge_time")?.toLocalDateTime(),
				approveChargeTime = rs.getTimestamp("approve_charge_time")?.toLocalDateTime(),
				requestBackTime = rs.getTimestamp("request_back_time")?.toLocalDateTime(),
				approveBackTime = rs.getTimestamp("approve_back_time")?.toLocalDateTime()
			)
		}

		private fun Timestamp.toLocalDateTime(): LocalDateTime = this.toLocalDateTime()
	}
}
