/*
 * Spring repository that reads and changes whether shelf locations are enabled, using plain JDBC.
 * A shelf is a map_shelf row joined to its map_location row, and the location's enable_flag marks
 * it disabled. Scene names are joined in from map_scene. Each query maps rows through
 * ShelfInfo.ROWMAPPER, and the class-level transaction rolls back on any exception.
 */
package com.galsatec.agvserver.server.disabledshelf

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.TaskInfo
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional(rollbackFor = [Exception::class])
open class DisabledShelfDAO : IDisabledShelfDAO {
    /**
     * Injected by Spring but nullable, so every method that reaches the database first checks it
     * with requireNotNull.
     */
    @Autowired var jdbc: JdbcTemplate? = null

    override fun batchDisableShelves(shelflist: List<Long>) {
        // Returning early avoids building the SQL "in ()", which is a syntax error.
        if (shelflist.isEmpty()) return
        val db = requireNotNull(jdbc) { "expecting jdbc != null" }

        // The join limits the update to locations that have a map_shelf row. The ids are written
        // straight into the text, so [3, 7] becomes "in (3,7)".
        val sql = """
            update
                map_shelf f 
                join map_location z on f.location_id=z.location_id 
            set
                z.enable_flag=false
            where
                z.location_id in (${shelflist.joinToString(",")})
        """.trimIndent()

        db.update(sql)
    }

    override fun loadShelfByNameList(sceneid: Long, namelist: List<String>): List<ShelfInfo> {
        if (namelist.isEmpty()) return emptyList()
        val db = requireNotNull(jdbc) { "expecting jdbc != null" }

        // One LIKE condition per name; the values are bound as :nameN parameters
        val namecond = namelist.mapIndexed { i, _ ->
            "(z.location_name like concat ('%', :name$i ,'%'))"
        }.joinToString(" or ")

        // The scene id is written into the text, while the names are bound as parameters. For
        // ["A","B"] the condition is two LIKE clauses joined by "or", so a location matches if its
        // name contains either string.
        val sql = """
            select
                z.location_id as shelfid,
                z.location_name as shelfname,
                s.scene_id as sceneid,
                s.scene_name as scenename
            from
                map_shelf f 
                join map_location z on f.location_id=z.location_id
                join map_scene s on z.scene_id=s.scene_id
            where
                z.scene_id=$sceneid
                and ($namecond)
        """.trimIndent()

        val parammap = mutableMapOf<String, String>()
        // The keys must match the :nameN placeholders built above, which use the same index order.
        namelist.forEachIndexed { index, s -> parammap["name$index"] = s }

        val namedjdbc = NamedParameterJdbcTemplate(db)
        return namedjdbc.query(sql, parammap, ShelfInfo.ROWMAPPER)
    }

    override fun loadAllDisabledShelves(): List<ShelfInfo> {
        val db = requireNotNull(jdbc) { "expecting jdbc != null" }

        val sql = """
        select
            z.location_id as shelfid,
            z.location_name as shelfname,
            s.scene_id as sceneid,
            s.scene_name as scenename
        from
            map_shelf f 
            join map_location z on f.location_id=z.location_id
            join map_scene s on z.scene_id=s.scene_id
        where
            z.enable_flag=false"""

        return db.query(sql, ShelfInfo.ROWMAPPER)
    }

    /**
     * This update does not join map_shelf, so it enables any location with this id.
     */
    override fun enableShelf(shelfid: Long) {
        val db = requireNotNull(jdbc) { "expecting jdbc != null" }

        db.update("""
            update map_location set enable_flag=true where location_id=$shelfid
        """.trimIndent())
    }

    override fun loadTaskShelfList(task: TaskInfo): List<Long> {
        val db = requireNotNull(jdbc) { "expecting jdbc != null" }

        // The model code picks the task table. Any other code returns an empty list without a
        // query.
        val sql = when(task.modelCode) {
            // Null ids become 0, so every row yields exactly two numbers.
            TaskModelCode.batchpicking.code -> """select
                    case when b.src_loc_id is null then 0 else b.src_loc_id end as src_loc_id,
                    case when b.dst_loc_id is null then 0 else b.dst_loc_id end as dst_loc_id
                from
                    task_batch_picking b
                where
                    b.task_id=${task.taskId}"""

            TaskModelCode.ioswap.code -> """select
                    case when b.srcshelfid is null then 0 else b.srcshelfid end as srcshelfid,
                    case when b.dstshelfid is null then 0 else b.dstshelfid end as dstshelfid
                from
                    ioswap_box b
                where
                    b.taskid=${task.taskId}
                """

            else -> return emptyList()
        }

        val result = arrayListOf<Long>()

        // Each row adds its source id and then its destination id. A row (12, null) adds 12 and 0,
        // and repeated ids are kept.
        db.query(sql, RowCallbackHandler { rs ->
            result += rs.getLong(1)
            result += rs.getLong(2)
        })

        return result
    }
}
