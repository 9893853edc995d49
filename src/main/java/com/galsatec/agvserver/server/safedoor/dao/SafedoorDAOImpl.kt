/*
 * Implements safedoor persistence. Scene pause flags are written through a Spring JdbcTemplate,
 * while door enable states are read and upserted through the IWoodORM context. Each public method
 * runs in a transaction that rolls back on any exception.
 */
package com.galsatec.agvserver.server.safedoor.dao

import com.galsatec.agvserver.server.domain.IWoodORM
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.sql.Timestamp
import java.time.LocalDateTime

@Repository
@Transactional(rollbackFor = [Exception::class])
open class SafedoorDAOImpl : ISafedoorDAO {
    @Autowired
    var jdbc: JdbcTemplate? = null

    override fun markScenePaused(scenelist: List<Long>, pauseflag: Boolean) {
        // Returns early so that no statement with an empty IN list is built.
        if (scenelist.isEmpty()) return
        // Without an injected JdbcTemplate the call does nothing.
        val db = jdbc ?: return
        // The flag and ids are joined straight into the SQL text; ids 3 and 7 with true give
        // pause_flag=true where scene_id in (3,7).
        db.update("""
            update map_scene set pause_flag=${pauseflag} where scene_id in (${scenelist.joinToString(",")})
        """.trimIndent())
    }

    override fun loadSafedoorEnableStates(): List<SafedoorEnableStateEntity> {
        val db = IWoodORM.instance().context()
        val list = db.table("safedoor_enable_state").selectList("*", SafedoorEnableStateEntity::class.java)
        return list
    }

    override fun saveSafedoorEnableState(doorno: Int, enableflag: Boolean) {
        val db = IWoodORM.instance().context()
        // Keyed on doorno, so a second save for the same door updates its row instead of adding
        // one, stamped with the current local time.
        db.table("safedoor_enable_state")
            .set("doorno", doorno)
            .set("enableflag", enableflag)
            .set("updatetime", Timestamp.valueOf(LocalDateTime.now()))
            .upsertBy("doorno")
    }
}
