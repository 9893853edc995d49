/*
 * Precomputes the space a robot occupies in one scene, so that collision checks can look shapes up
 * instead of building them. There are two shape grids on a 0.1 m lattice covering the non-picking
 * points plus a 0.5 m margin. One holds 1.1 × 1.6 chassis rectangles for every direction in
 * `dirs`, the other holds 1.1 circles. Time-stamped lists for waiting, rotating and moving along
 * straight runs are then built from those grids. Positions off the grid fall back to size-bounded
 * caches whose entries expire 600 s after last access. The shape grids must be built first,
 * because the later tables call `getchas` and `getcircle`.
 */
package com.galsatec.agvserver.server.rcs.realsta.spaces

import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.agvserver.server.rcs.collision.v1.SimpleShapeFactory
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.RealSTAstarV1
import com.galsatec.agvserver.server.rcs.realsta.TimedSpace
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * 占用空间实现：按场景预计算底盘矩形、旋转圆形，以及等待、旋转、移动时带时间的占用空间
 */
class SpaceManagerImpl(override val scene: SceneModel) : ISpaceManager {

    /**
     * Outer key is x in tenths of a metre; inner key is `keyofchas(y10, dir)`, so a lookup costs
     * two hash probes.
     */
    private val chasshapetable = HashMap<Int, HashMap<Int, IShape>>(1000, 0.99f)
    private val circleshapetable = HashMap<Int, HashMap<Int, IShape>>(1000, 0.99f)
    /**
     * Keyed by `keyofwait(pointId, dir)`, with one entry per non-picking point and per direction
     * from `dirs`.
     */
    private val chaswaittable = HashMap<Long, List<TimedSpace>>(5000)
    private val chasrotatetable = HashMap<Long, List<TimedSpace>>(1000, 0.99f)
    /**
     * Outer key is the source point id; inner key is `keyofmoving(dstId, dir)`.
     */
    private val chasmovingtable = HashMap<Long, HashMap<Long, List<TimedSpace>>>(1000, 0.99f)
    private val rectanglecache: Cache<Long, IShape>
    private val circlecache: Cache<Long, IShape>

    init {
        info("init", "begin sceneid=${scene.info.sceneId}")
        // The caches are created before the tables, since shape lookups while the tables are
        // built use them when a position misses the grid.
        rectanglecache = CacheBuilder.newBuilder().expireAfterAccess(600, TimeUnit.SECONDS).maximumSize(8192).build()
        circlecache = CacheBuilder.newBuilder().expireAfterAccess(600, TimeUnit.SECONDS).maximumSize(8192).build()
        // An exception here is only logged, and construction still completes. Tables not yet built
        // stay empty or partly filled, and later lookups then miss.
        kotlin.runCatching {
            info("init", "begin initshapetable")
            initshapetable(scene)
            info("init", "begin initmovingtable")
            initmovingtable(scene)
            info("init", "begin initwaittable")
            initwaittable(scene)
            info("init", "begin initrotatetablee")
            initrotatetablee(scene)
        }.onFailure {
            info("init", "WARNING: ${it.stackTraceToString()}")
        }
        info("init", "done")
    }

    companion object {
        const val MAXPOINTS = 900
        const val DELTAXY = 0.1
        const val DELTASECONDS = 1.0
    }

    private fun info(method: String, msg: Any) = InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)

    /**
     * Rounds to tenths, e.g. 12.34 → 123 and -0.26 → -3.
     */
    fun int10(value: Double): Int = (value * 10).roundToInt()

    fun div10(value: Int): Double = value.toDouble() / 10.0

    /**
     * Rounding can give 360 (e.g. 359.6), which is folded to 0 so the result stays in 0..359.
     */
    fun angle360(dir: Double): Int {
        val a = PointHelper.normalize_degree_0to360(dir).roundToInt()
        return if (a == 360) 0 else a
    }

    private fun initshapetable(scene: SceneModel) {
        val pl = scene.pointMap.values.filter { it.modelcode != PointModelCode.pickingarea }
        val xl = pl.map { it.x }
        val yl = pl.map { it.y }
        // The bounds come from the filtered points and are widened by 0.5 m. With no points,
        // 100..150 is used, e.g. x from 3.0 to 8.0 gives x0=25, x1=85, which is 61 columns.
        val x0 = int10((xl.minOrNull() ?: 100.0) - 0.5)
        val x1 = int10((xl.maxOrNull() ?: 150.0) + 0.5)
        val y0 = int10((yl.minOrNull() ?: 100.0) - 0.5)
        val y1 = int10((yl.maxOrNull() ?: 150.0) + 0.5)
        // Equals 1 in tenths, so the loops visit every 0.1 m step, with both ends included.
        val delta = int10(DELTAXY)
        for (dir in dirs(scene)) {
            var x = x0
            do {
                val mapx = mapofchas(x)
                var y = y0
                do {
                    val shape = SimpleShapeFactory.newchas(1.1, 1.6, div10(x), div10(y), dir.toDouble())
                    mapx[keyofchas(y, dir)] = shape
                    y += delta
                } while (y <= y1)
                x += delta
            } while (x <= x1)
        }
        var x = x0
        do {
            val mapx = mapofcircle(x)
            var y = y0
            do {
                val shape = SimpleShapeFactory.newcircle(div10(x), div10(y), 1.1)
                mapx[keyofcircle(y)] = shape
                y += delta
            } while (y <= y1)
            x += delta
        } while (x <= x1)
    }

    fun keyofchas(y: Double, dir: Int): Int = keyofchas(int10(y), dir)

    /**
     * Directions are 0..359, so they fit below 1000. For example, y=5.3 and dir=90 give 53090.
     */
    fun keyofchas(y10: Int, dir: Int): Int = y10 * 1000 + getdir(dir)

    fun mapofchas(x: Double): HashMap<Int, IShape> = mapofchas(int10(x))

    fun mapofchas(x10: Int): HashMap<Int, IShape> = chasshapetable.getOrPut(x10) { HashMap(2700, 0.99f) }

    fun keyofcircle(y: Double): Int = int10(y)

    fun keyofcircle(y10: Int): Int = y10

    fun mapofcircle(x: Double): HashMap<Int, IShape> = mapofcircle(int10(x))

    fun mapofcircle(x10: Int): HashMap<Int, IShape> = circleshapetable.getOrPut(x10) { HashMap(2700, 0.99f) }

    fun getdir(dir: Int): Int = dir

    fun getdir(dir: Double): Int = getdir(angle360(dir))

    /**
     * Inputs are snapped to 0.1 m and whole degrees. A grid hit therefore returns a shape placed
     * up to 0.05 m and 0.5° away. Positions outside the bounds, or directions not in `dirs`, go to
     * the exact-position cache.
     */
    override fun getchas(x: Double, y: Double, dir: Double): IShape {
        val a = angle360(dir)
        val k = keyofchas(y, a)
        return mapofchas(x)[k] ?: getCachedRectangle(x, y, dir)
    }

    fun keyofxya(x: Double, y: Double, angle: Double): Long {
        var a1 = PointHelper.normalize_degree_0to360(angle).roundToLong()
        // Catches 360, which rounding can produce after normalisation, e.g. 359.7 → 360 → 0.
        if (a1 < 0) a1 += 360 else if (a1 >= 360) a1 -= 360
        val k1 = (x * 100).roundToLong()
        val k2 = (y * 100).roundToLong()
        // The angle takes the low 10 bits (0..359 < 1024). Y in centimetres takes bits 10–29, and
        // x goes above bit 30. For example, x=1.23, y=4.56, a=90 gives (123 shl 30) or (456 shl
        // 10) or 90.
        return ((k1 shl 30) or (k2 shl 10) or (a1))
    }

    /**
     * The key is rounded to centimetres and degrees, but the stored shape uses the exact arguments
     * of whichever call first missed.
     */
    fun getCachedRectangle(x: Double, y: Double, dir: Double): IShape {
        val k = keyofxya(x, y, dir)
        val ifPresent = rectanglecache.getIfPresent(k)
        if (ifPresent != null) return ifPresent
        val shape = SimpleShapeFactory.newchas(1.1, 1.6, x, y, dir)
        rectanglecache.put(k, shape)
        return shape
    }

    override fun getcircle(x: Double, y: Double): IShape = mapofcircle(x)[keyofcircle(y)] ?: getCachedCircle(x, y, 1.1)

    private fun keyofxy(x: Double, y: Double): Long {
        // X in centimetres goes above bit 20, and y in centimetres fills the low 20 bits.
        return ((x * 100).roundToLong() shl 20) or (y * 100).roundToLong()
    }

    fun getCachedCircle(x: Double, y: Double, radius: Double): IShape {
        val k = keyofxy(x, y)
        val ifPresent = circlecache.getIfPresent(k)
        if (ifPresent != null) return ifPresent
        val shape = SimpleShapeFactory.newcircle(x, y, 1.1)
        circlecache.put(k, shape)
        return shape
    }

    /**
     * For example, point 42 with dir 90 gives 42090.
     */
    fun keyofwait(pointid: Long, dir: Double): Long = (pointid * 1000) + getdir(dir)

    /**
     * Takes the distinct path angles and adds copies offset by ±1° and ±2°, so small heading
     * errors still hit the tables. For example, angles {0, 90} give {0, 90, 358, 88, 359, 89, 1,
     * 91, 2, 92}.
     */
    fun dirs(scene: SceneModel): List<Int> {
        var dl1 = scene.pathList.map { it.angle }.map(::angle360).distinct()
        val dl2 = dl1
        for (delta in arrayOf(-2.0, -1.0, 1.0, 2.0)) {
            dl1 = (dl1 + dl2.map { angle360(it.toDouble() + delta) }).distinct()
        }
        return dl1.distinct()
    }

    fun initwaittable(scene: SceneModel) {
        val table = chaswaittable
        scene.pointMap.values.filter { it.modelcode != PointModelCode.pickingarea }.forEach { loc ->
            dirs(scene).forEach {
                val spacelist = compute_waiting_timespaces(loc, it.toDouble())
                val k = keyofwait(loc.pointId, it.toDouble())
                table[k] = spacelist
            }
        }
    }

    override fun getwaitspaces(pointid: Long, dir: Double): List<TimedSpace> {
        val k = keyofwait(pointid, dir)
        // Thrown for picking-area points and for directions that `dirs` did not produce.
        if (!chaswaittable.containsKey(k)) throw IllegalArgumentException("not found")
        return chaswaittable[k]!!
    }

    /**
     * 获取等待时带时间的底盘占用空间
     */
    fun compute_waiting_timespaces(srcloc: PointModel, dir: Double): List<TimedSpace> {
        val spacelist = mutableListOf<TimedSpace>()
        // Samples are taken at t=0, 1 and 2, giving three entries that share one shape.
        val dsttime = DELTASECONDS * 2
        val shape = getchas(srcloc.x, srcloc.y, dir)
        var t = 0.0
        do {
            spacelist += TimedSpace(t, shape)
            t += DELTASECONDS
        } while (t <= dsttime)
        return spacelist
    }

    override fun getrotatespaces(pointid: Long): List<TimedSpace> {
        // Only non-picking points with `rotateFlag` have an entry. For any other id, `!!` throws
        // NullPointerException.
        return chasrotatetable[pointid]!!
    }

    fun initrotatetablee(scene: SceneModel) {
        val table = chasrotatetable
        scene.pointMap.values.filter { it.modelcode != PointModelCode.pickingarea && it.rotateFlag }.forEach { loc ->
            val spacelist = compute_rotate_spaces(loc)
            table[loc.pointId] = spacelist
        }
    }

    /**
     * 获取旋转时带时间的圆形占用空间
     */
    private fun compute_rotate_spaces(srcloc: PointModel): List<TimedSpace> {
        val spacelist = mutableListOf<TimedSpace>()
        val shape0 = getcircle(srcloc.x, srcloc.y)
        var t = 0.0
        // Gives six samples, at t=0 through 5, all with the same circle.
        val dsttime = DELTASECONDS * 5
        do {
            spacelist += TimedSpace(t, shape0)
            t += DELTASECONDS
        } while (t <= dsttime)
        return spacelist
    }

    fun initmovingtable(scene: SceneModel) {
        val loclist = scene.pointMap.values.filter { it.modelcode != PointModelCode.pickingarea }
        // Entries are "src,dst,roundedAngle". This stops the recursion from revisiting a pair, so
        // cycles of same-direction paths end.
        val visitedset = linkedSetOf<String>()
        loclist.forEach { srcloc ->
            srcloc.leavingPathList.forEach { leavingpath ->
                initmovingtableVisit(visitedset, this, srcloc, leavingpath.dst, leavingpath.angle())
            }
        }
    }

    /**
     * Starting from `srcloc`, follows every path whose angle matches the first leg's angle. Each
     * point reached gets an entry from the original source. A straight run A→B→C therefore stores
     * both A→B and A→C. Recursion depth grows with the run length.
     */
    private fun initmovingtableVisit(visitedset: MutableSet<String>, manager: SpaceManagerImpl, srcloc: PointModel, dstloc: PointModel, angle: Double) {
        // Stops when a loop of same-direction paths returns to the starting point.
        if (srcloc.pointId == dstloc.pointId) return
        val visitkey = "${srcloc.pointId},${dstloc.pointId},${angle.roundToInt()}"
        if (visitedset.contains(visitkey)) return
        visitedset += visitkey
        // The direction comes from the two coordinates, not the path angle, so the key matches
        // what `getmovingspaces` callers pass in.
        val dir = PointHelper.getP2PAngle(srcloc.x, srcloc.y, dstloc.x, dstloc.y)
        val map = manager.chasmovingtable.getOrPut(srcloc.pointId) { HashMap(1000, 0.9f) }
        val it = manager.compute_moving_spaces(srcloc, dstloc, dir)
        val k = manager.keyofmoving(dstloc.pointId, dir)
        map[k] = it
        // 下一跳都必须是同向点
        dstloc.leavingPathList.filter { PointHelper.angleequals(angle, it.angle()) }.forEach { path ->
            initmovingtableVisit(visitedset, manager, srcloc, path.dst, angle)
        }
    }

    private fun keyofmoving(dstpointid: Long, dir: Double): Long = (dstpointid * 1000) + getdir(dir)

    /**
     * If the exact direction misses, the reverse heading is tried (e.g. 270 → 450 → 90). An empty
     * list means no precomputed motion.
     */
    override fun getmovingspaces(srcloc: PointModel, dstloc: PointModel, dir: Double): List<TimedSpace> {
        return chasmovingtable[srcloc.pointId]?.let { map ->
            map[keyofmoving(dstloc.pointId, dir)]
                ?: map[keyofmoving(dstloc.pointId, dir + 180)]
                ?: emptyList()
        } ?: emptyList()
    }

    private fun compute_moving_spaces(srcloc: PointModel, dstloc: PointModel, dir: Double, srctime: Double = 0.0): List<TimedSpace> {
        val totalmeters = PointHelper.getPoint2PointDistance(srcloc, dstloc)
        // Endpoints within tolerance of each other produce no samples at all.
        if (totalmeters <= RobotTolerance.MaxXY.value) return emptyList()
        val totalseconds = Movement.getTotalSeconds(totalmeters, 1.2, 0.3)
        val dsttime = srctime + totalseconds
        val spacelist = mutableListOf<TimedSpace>()
        val rangex = (dstloc.x - srcloc.x)
        val rangey = (dstloc.y - srcloc.y)
        val srcshape = getchas(srcloc.x, srcloc.y, dir)
        spacelist += TimedSpace(srctime, srcshape)
        var t = 0.0
        // Looked up by distance. If there is no row, every intermediate sample is skipped by
        // `continue`, and only the start and end shapes remain.
        val displacementmap = RealSTAstarV1.DISPLACEMENTTABLE[RealSTAstarV1.hundredmillis(totalmeters)]
        while (true) {
            // `t` is advanced before the check, so even the skipped samples move time forward and
            // the loop still ends once past `dsttime`.
            t += DELTASECONDS
            if (t + srctime <= dsttime) {
                // The fraction of the segment covered at `t`. For example, 1 m travelled on a 4 m
                // segment gives 0.25, which places the chassis a quarter of the way from src to
                // dst.
                val rangepercent = (displacementmap?.get(RealSTAstarV1.hundredmillis(t)) ?: continue) / totalmeters
                if (rangepercent > 1.0) continue
                val posx = (rangepercent * rangex + srcloc.x)
                val posy = rangepercent * rangey + srcloc.y
                val shape = getchas(posx, posy, dir)
                spacelist += TimedSpace(t + srctime, shape)
            } else {
                break
            }
        }
        // The final sample sits at the exact destination at `dsttime`, which may be fractional.
        // For example, 4.5 s gives samples at 0, 1, 2, 3, 4 and 4.5.
        val dstshape = getchas(dstloc.x, dstloc.y, dir)
        spacelist += TimedSpace(dsttime, dstshape)
        return spacelist
    }

}
