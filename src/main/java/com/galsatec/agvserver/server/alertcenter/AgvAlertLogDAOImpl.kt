/*
 * Writes and closes agv_alert_log rows through an injected JdbcTemplate, which must be set before
 * either call, or requireNotNull throws. insert stores an open alert, and close later stamps
 * closetime on the newest matching open row. Both return the affected row count.
 */
package com.galsatec.agvserver.server.alertcenter

import com.galsatec.common.time.DateExtention
import java.sql.Types
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class AgvAlertLogDAOImpl : IAgvAlertLogDAO {
    @Autowired
    var jdbc: JdbcTemplate? = null

    override fun insert(it: AgvAlertLog): Int {
            // Values and SQL types pair by position, so both arrays must match the column list in
            // length and order; a 150-character errmsg is stored as its first 100 characters.
            return requireNotNull(jdbc) { "expecting jdbc != null" }.update("INSERT INTO agv_alert_log(\n" +
                "    sceneid,taskid,robotid,\n" +
                "    errcode,errmsg,\n" +
                "    chascmdno,liftcmdno,\n" +
                "    createtime,\n" +
                "    boxcode, wmstaskid\n" +
                ") VALUES(\n" +
                "    ?,?,?,\n" +
                "    ?,?,\n" +
                "    ?,?,\n" +
                "    ?,\n" +
                "    ?,?\n" +
                ")",
                arrayOf(it.sceneid,it.taskid,it.robotid,
                    it.errcode,it.errmsg?.take(MAX_ERRMSG_LEN),
                    it.chascmdno,it.liftcmdno,
                    it.createtime,
                    it.boxcode,it.wmstaskid),
                intArrayOf(Types.INTEGER,Types.INTEGER,Types.INTEGER,
                    Types.INTEGER,Types.VARCHAR,
                    Types.BIGINT,Types.BIGINT,
                    Types.VARCHAR,
                    Types.VARCHAR,Types.BIGINT
                )
            )
    }

    // Closes the most recent open alert of the robot/errcode created within the last 7 days
    override fun close(robotid: Long, errcode:Int, closetime:String, errmsg:String?): Int {
        // A null or blank errmsg adds no filter; otherwise it is matched as a substring, e.g.
        // "motor" is bound as %motor%, and the value and type arrays below grow to four entries in
        // step.
        val conds = (if(errmsg.isNullOrBlank() == false) "and errmsg like ?" else "")
        // The inner select takes max(id), the newest open row; the seven-day cutoff comes from the
        // current clock formatted into the SQL text, and no row updates if nothing matches.
        return requireNotNull(jdbc) { "expecting jdbc != null" }.update(
            """
            update agv_alert_log set closetime=? where id in (
                select t.maxid from (
                    select max(id) as maxid from agv_alert_log 
                    where 
                        robotid=? 
                        and errcode=?
                        and createtime>='${ LocalDateTime.now().plusDays(-7).format(DateExtention.gFormat2Second)}'
                        and closetime is null
                        $conds
                ) t
            )
        """.trimIndent(),
            if (errmsg.isNullOrBlank()) arrayOf(closetime,robotid,errcode)
            else arrayOf(closetime,robotid,errcode,"%$errmsg%"),
            if (errmsg.isNullOrBlank()) intArrayOf(Types.VARCHAR,Types.INTEGER,Types.INTEGER)
            else intArrayOf(Types.VARCHAR,Types.INTEGER,Types.INTEGER,Types.VARCHAR)
        )
    }
    companion object {
        const val MAX_ERRMSG_LEN=100
        const val DEFAULT_ERRMSG="-"
    }

}
