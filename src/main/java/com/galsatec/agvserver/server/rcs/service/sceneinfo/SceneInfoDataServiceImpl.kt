/*
 * Reads scene maps from the database with JdbcTemplate and returns either full models or bare
 * scene rows. load queries the scene row first and, if it exists, queries its points, locations,
 * paths, shelf cells and shelves in turn, then passes all six results to SceneHelper.load.
 * listchanges returns scene rows only, either all of them or those updated at or after a given
 * time, and callers then call load for each scene. Points, locations and cells are kept only when
 * their coordinates fall in the MIN_XY..MAX_XY range read from RCSEnv. Every row is turned into an
 * object by one of the row mappers held in fields.
 */
package com.galsatec.agvserver.server.rcs.service.sceneinfo

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.MapLocation
import com.galsatec.agvserver.server.domain.MapPath
import com.galsatec.agvserver.server.domain.MapPoint
import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.domain.MapShelf
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.rcs.SceneHelper
import com.galsatec.agvserver.server.rcs.model.SceneModel
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.BeanPropertyRowMapper
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

@Service
class SceneInfoDataServiceImpl : ISceneInfoDataService {

    /**
     * Injected by Spring after construction, so it is nullable. Each method copies it to a local
     * and throws IllegalArgumentException("jdbc required") if injection never happened.
     */
    @Autowired
    private var jdbc: JdbcTemplate? = null

    /**
     * Maps columns to bean properties by name, so scene_id fills sceneId. With primitive
     * defaulting on, a NULL column sets 0 or false on a primitive property instead of failing the
     * row.
     */
    private val scenemapper: BeanPropertyRowMapper<MapScene> =
        BeanPropertyRowMapper(MapScene::class.java).apply {
            setPrimitivesDefaultedForNullValue(true)
        }

    /**
     * The remaining mappers handle NULLs the same way. Each mapper is built once and reused by
     * every call.
     */
    private val pointmapper = BeanPropertyRowMapper(MapPoint::class.java).apply {
        setPrimitivesDefaultedForNullValue(true)
    }

    private val locationmapper =
        BeanPropertyRowMapper(MapLocation::class.java).apply {
            setPrimitivesDefaultedForNullValue(true)
        }

    private val pathmapper =
        BeanPropertyRowMapper(MapPath::class.java).apply {
            setPrimitivesDefaultedForNullValue(true)
        }

    private val cellmapper =
        BeanPropertyRowMapper(CellInfo::class.java).apply {
            setPrimitivesDefaultedForNullValue(true)
        }

    private val shelfmapper =
        BeanPropertyRowMapper(MapShelf::class.java).apply {
            setPrimitivesDefaultedForNullValue(true)
        }

    /**
     * Returns null only when no scene row exists. Any other problem throws, either from the checks
     * below or from a query.
     */
    override fun load(sceneid: Long): SceneModel? {

        // The local copy lets the compiler smart-cast the nullable field to non-null after the
        // require.
        val db = jdbc
        require(db != null) { "jdbc required" }

        // sceneid is a Long, so the spliced text is always a plain number. If several rows match,
        // firstOrNull keeps only the first. When no row matches, the method returns null before
        // running any other query.
        val scene =
            db.query(
                """
            select 
                s.scene_id,
                s.workplace_id,
                s.scene_name,
                s.width,
                s.height,
                s.remark,
                s.creator_id,
                cast(s.create_time as char) as createTime, 
                s.updator_id,
                cast(s.update_time as char) as updateTime,
                s.slam_id,
                s.scale,
                s.safe_dist,
                s.timed_flag,
                s.pause_flag,
                s.max_xy_miss,
                s.max_angle_miss,
                s.max_layer,
                s.charge_flag,
                s.autoparkingseconds,
                s.versionno,
                s.autochargingseconds,
                s.idle_charge_percentage,
                s.billflag,
                s.parkflag,
                s.charflag,
                s.safedoorflag,
                s.fireflag
            from
                map_scene s
            where
                s.scene_id=${sceneid}
        """.trimIndent(),
                scenemapper
            ).firstOrNull()
                ?: return null

        // A row whose id maps to 0 or below, or whose name is null or blank, throws here and is
        // never passed to SceneHelper.load.
        val sceneid1 = scene.sceneId
        require(sceneid1 > 0) { "expecting scene id > 0" }
        val scenename = scene.sceneName
        require(!scenename.isNullOrBlank()) { "expecting scene name not null" }

        // BETWEEN keeps both ends. For example, with a range of -1000 to 1000, a point at x=1000
        // is loaded and one at x=1000.5 is left out. The bounds are read again on every call.
        val pointlist =
            db.query(
                """
            select
                p.point_id,
                p.point_name,
                p.scene_id,
                p.pos_x,
                p.pos_y,
                p.park_flag,
                p.dodge_flag,
                p.queue_flag,
                p.rotate_flag,
                p.checkpoint_flag,
                p.checkpoint_angles,
                p.navigation_flag,
                p.radarflag,
                p.radarmode,
                p.heading,
                p.safeflag,
                p.allowed_vehicle_types
            from
                map_point p 
            where
                p.scene_id=${sceneid}
                and p.pos_x between ${MIN_XY} and ${MAX_XY}
                and p.pos_y between ${MIN_XY} and ${MAX_XY}
        """.trimIndent(),
                pointmapper
            )

        // The inner join on map_location_model drops any location whose model_id has no model row.
        // The model name, code, icon and order come from that join.
        val locationlist =
            db.query(
                """
            select
                a.location_id,
                a.model_id,
                a.scene_id,
                a.location_name,
                a.pos_x,
                a.pos_y,
                a.radarflag,
                a.radarmode,
                a.rotateflag,
                a.heading,
                a.safeflag,
                a.checkpoint_flag,
                a.checkpoint_angles,
                a.navigation_flag,
                a.allowed_vehicle_types,
                a.alias_name,
                a.under_rack_adjust_mode,
                
                b.model_name,
                b.model_code,
                b.icon_url,
                b.order_no
            from
                map_location a
                join map_location_model b on a.model_id=b.model_id 
            where
                a.scene_id=${sceneid}
                and a.pos_x between ${MIN_XY} and ${MAX_XY}
                and a.pos_y between ${MIN_XY} and ${MAX_XY}
        """.trimIndent(),
                locationmapper
            )

        // Paths are selected by scene only, with no coordinate filter, so a path may name a src_id
        // or dst_id point that was left out above.
        val pathlist = db.query(
            """
            select 
                p.path_id,
                p.scene_id,
                p.src_id,
                p.dst_id,
                p.lock_flag,
                p.head_forward_flag,
                p.head_backward_flag,
                p.back_forward_flag,
                p.back_backward_flag,
                p.head_speed,
                p.back_speed,
                p.head_radar_length,
                p.back_radar_length,
                p.head_radar_mode,
                p.back_radar_mode,
                p.curveflag,
                p.c0x,
                p.c0y,
                p.c1x,
                p.c1y,
                p.allowed_vehicle_types,
                p.head_shelf_direction,
                p.back_shelf_direction,
                p.head_move_mode,
                p.back_move_mode
            from
                map_path p
            where
                scene_id=${sceneid}
        """.trimIndent(), pathmapper)

        // Cells are stacks joined to their shelf and location. The aliases match CellInfo
        // properties, and cellname joins the location name and stack number, so location A1 with
        // stack 3 gives A1-3. A stack whose location lies outside the coordinate range is dropped.
        val celllist = db.query(
            """
            select
              s.stack_id AS cellid,
              s.location_id AS locationid,
              s.stack_no AS cellno,
              s.height AS height,
              
              n.scene_id AS sceneid,
              n.pos_x as posx,
              n.pos_y as posy,
            
              f.point_id as pointid,
              f.direction,
              f.ioserverid,
              f.downflag,
              f.virtualflag,
              f.depth,
              
              concat(n.location_name, '-', cast(s.stack_no as char)) AS cellname,
              s.aliasno AS aliasname
            from
              map_shelf_stack s
              join map_shelf f on s.location_id = f.location_id
              join map_location n on f.location_id = n.location_id 
            where
              n.scene_id=${sceneid}
              and n.pos_x between ${MIN_XY} and ${MAX_XY}
              and n.pos_y between ${MIN_XY} and ${MAX_XY}
        """.trimIndent(), cellmapper)

        // Takes every shelf column plus its location's name and position, renamed to locationx and
        // locationy so they do not clash with shelf columns.
        val shelflist = db.query(
            """
            select 
                f.*, 
                z.location_name, z.pos_x as locationx, z.pos_y as locationy 
            from 
                map_shelf f
                join map_location z on f.location_id=z.location_id
            where 
                scene_id=${sceneid}
        """.trimIndent(), shelfmapper)

        // The scene row and all five lists are passed in this fixed order, and whatever
        // SceneHelper.load returns becomes the result.
        return SceneHelper.load(scene, pointlist, locationlist, pathlist, celllist, shelflist)
    }

    /**
     * A null or blank since returns every scene. Otherwise it returns scenes whose update_time is
     * at or after since, so a scene updated exactly at that moment is included.
     */
    override fun listchanges(since: String?): List<MapScene> {

        val db = jdbc
        require(db != null) { "jdbc required" }

        // The where clause and the argument array are chosen by the same test, so the one
        // placeholder always has exactly one bound value and "1=1" has none.
        val where =
            if (since.isNullOrBlank()) "1=1" else "s.update_time>=cast(? as datetime)"
        // the timestamp is bound as a parameter instead of being spliced into the sql
        val args: Array<Any?> = if (since.isNullOrBlank()) emptyArray() else arrayOf(since)
        // The scene row mapper gives these rows the same shape as the row in load, with both
        // timestamps returned as text.
        return db.query(
            """
            select 
                s.scene_id,
                s.workplace_id,
                s.scene_name,
                s.width,
                s.height,
                s.remark,
                s.creator_id,
                cast(s.create_time as char) as createTime, 
                s.updator_id,
                cast(s.update_time as char) as updateTime,
                s.slam_id,
                s.scale,
                s.safe_dist,
                s.timed_flag,
                s.pause_flag,
                s.max_xy_miss,
                s.max_angle_miss,
                s.max_layer,
                s.charge_flag,
                s.autoparkingseconds,
                s.versionno,
                s.autochargingseconds,
                s.idle_charge_percentage,
                s.billflag,
                s.parkflag,
                s.charflag,
                s.safedoorflag,
                s.fireflag
            from
                map_scene s
            where
                ${where}
        """.trimIndent(), scenemapper, *args) ?: emptyList()
    }

    /**
     * MIN_XY and MAX_XY are getters rather than stored values, so each query reads the current
     * RCSEnv bounds.
     */
    companion object {

        /**
         * Holds the same select list as the scene queries in load and listchanges, and ends at the
         * from clause with no where condition.
         */
        const val SQL_SELECT_FROM_MAP_SCENE = """select 
                s.scene_id,
                s.workplace_id,
                s.scene_name,
                s.width,
                s.height,
                s.remark,
                s.creator_id,
                cast(s.create_time as char) as createTime, 
                s.updator_id,
                cast(s.update_time as char) as updateTime,
                s.slam_id,
                s.scale,
                s.safe_dist,
                s.timed_flag,
                s.pause_flag,
                s.max_xy_miss,
                s.max_angle_miss,
                s.max_layer,
                s.charge_flag,
                s.autoparkingseconds,
                s.versionno,
                s.autochargingseconds,
                s.idle_charge_percentage,
                s.billflag,
                s.parkflag,
                s.charflag,
                s.safedoorflag,
                s.fireflag
            from
                map_scene s"""

        // 载入点位时，最小的xy坐标
        val MIN_XY: Double
            get() = RCSEnv.RCS_SCENE_MIN_XY

        // 载入点位时，最大的xy坐标
        val MAX_XY: Double
            get() = RCSEnv.RCS_SCENE_MAX_XY
    }
}
