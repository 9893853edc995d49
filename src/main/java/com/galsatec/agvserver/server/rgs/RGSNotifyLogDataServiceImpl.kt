/*
 * Writes RGSNotifyLog records to the rgs_notify_log table and reads back recent failed ones
 * through an injected JdbcTemplate. The insert method stamps each row with the current local time,
 * formatted to the second. The listRecentFailures method maps each row back into an RGSNotifyLog,
 * so the statusmsg it reads also passes through the truncating setter.
 */
package com.galsatec.agvserver.server.rgs

import com.galsatec.common.Helpers
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowMapper
import org.springframework.stereotype.Service

@Service
class RGSNotifyLogDataServiceImpl : IRGSNotifyLogDataService {

    @Autowired
    private var jdbc: JdbcTemplate? = null

    override fun insert(it: RGSNotifyLog) {

        val db = jdbc
        // Without an injected JdbcTemplate, insert throws IllegalArgumentException, while
        // listRecentFailures quietly returns an empty list.
        require(db != null) { "expecting jdbc != null" }

        val timestamp = LocalDateTime.now().format(DateExtention.gFormat2Second)

        val sceneid = it.sceneid
        val boxcode = it.boxcode
        val cellcode = it.cellcode
        val rgstaskid = it.rgstaskid
        val emptyflag = if (it.emptyflag) 1 else 0
        val statuscode = it.statuscode
        val statusmsg = it.statusmsg

        // The numeric fields and the timestamp are written straight into the SQL text, while the
        // three string fields use ? placeholders, bound in the order boxcode, cellcode, statusmsg
        // by the update call below.
        val sql = """
            |insert into rgs_notify_log(
            |  sceneid, boxcode, cellcode,
            |  rgstaskid, emptyflag, 
            |  statuscode, statusmsg,
            |  opflag, succflag,
            |  createtime
            |) values (
            |  $sceneid, ?, ?,
            |  $rgstaskid, $emptyflag, 
            |  $statuscode, ?,
            |  ${it.opflag}, ${if (it.succflag) 1 else 0},
            |  '$timestamp'
            |)""".trimMargin()

        db.update(
            sql,
            "$boxcode",
            "$cellcode",
            if (Helpers.isTrue(statusmsg.isNullOrBlank())) "" else it.statusmsg
        )
    }

    override fun listRecentFailures(minutes: Int, limit: Int): List<RGSNotifyLog> {
        val db = jdbc ?: return emptyList()
        // This keeps the window between one minute and one day, so 0 becomes 1 and 5000 becomes
        // 1440; the limit is likewise kept to 1..200, so 500 becomes 200.
        val clampMinutes = minutes.coerceIn(1, 1440)
        val clampLimit = limit.coerceIn(1, 200)

        val rowMapper = RowMapper<RGSNotifyLog> { rs, _ ->
            RGSNotifyLog().also {
                it.logid = rs.getLong("logid")
                it.sceneid = rs.getLong("sceneid")
                it.boxcode = rs.getString("boxcode")
                it.cellcode = rs.getString("cellcode")
                it.rgstaskid = rs.getLong("rgstaskid")
                it.emptyflag = rs.getInt("emptyflag") != 0
                it.statuscode = rs.getInt("statuscode")
                it.statusmsg = rs.getString("statusmsg")
                it.opflag = rs.getInt("opflag")
                it.succflag = rs.getInt("succflag") != 0
                it.createtime = rs.getString("createtime")
            }
        }

        // The query uses MySQL DATE_SUB, NOW and LIMIT, keeps only rows with succflag 0 inside the
        // window, and returns them newest first.
        val sql = """
            SELECT logid, sceneid, boxcode, cellcode, rgstaskid, emptyflag,
                   statuscode, statusmsg, opflag, succflag, createtime
            FROM rgs_notify_log
            WHERE succflag = 0
              AND createtime >= DATE_SUB(NOW(), INTERVAL ? MINUTE)
            ORDER BY createtime DESC
            LIMIT ?
        """.trimIndent()

        // The arguments bind in order: the minutes fill the INTERVAL placeholder and the limit
        // fills LIMIT.
        return db.query(sql, rowMapper, clampMinutes, clampLimit)
    }
}
