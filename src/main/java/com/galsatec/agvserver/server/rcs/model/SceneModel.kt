/*
 * Holds one map scene in memory and answers lookups over it: points by key, id or nearby
 * coordinates, paths by string or numeric key, storage cells and shelves, and shortest routes
 * between points. Loaders fill pointMap and pathList and then call buildPointIndex and
 * buildPathIndex; setcelllist and setshelflist each rebuild their own lookup maps, and the lookups
 * read only those maps. Route queries go through findShortestPath, which checks a per-scene LRU
 * cache and otherwise runs the A* planner, storing the outcome, failures included. The space
 * calculator stays EMPTY until buildSpaceManager is called.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.collections.LRUCache
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.constant.SceneChargeFlag
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.domain.MapShelf
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.astar.AStarPathPlanningV2
import com.galsatec.agvserver.server.rcs.realsta.Spaces
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceCalculatorV3
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.floor

class SceneModel constructor(val info: MapScene){
    val sceneid: Long get() = this.info.sceneId
    /**
     * Taken from the shared counter, so each SceneModel built in the process gets a larger handle
     * than the one before, including the companion's empty scene.
     */
    val handle = gHandleCounter.incrementAndGet()

    //数据索引化
    var pointMap = mapOf<String,PointModel>() //point key -> PointModel
    /**
     * pathof finds nothing in this list until buildPathIndex copies it into pathmap and pathidx.
     */
    var pathList: MutableList<PathModel> = mutableListOf()

    private var id2pt: Map<Long, PointModel> = mapOf()
    /**
     * Filled by buildPointIndex: the xy2key of a point's floored coordinates maps to every point
     * inside that unit square.
     */
    private var xy2pt = mapOf<Long, List<PointModel>>()
    private var pathmap = mapOf<String, PathModel>() // pathkey -> PathModel
    private var pathidx = mapOf<Long, PathModel>() // numpathkey -> PathModel

    /**
     * 当前RCS场景的可充电模式
     */
    val chargingmode = SceneChargeFlag.ofcode(this.info.chargeFlag)

    //计算点：可能每个场景的临时变量
    private val cellmap = mutableMapOf<Long, CellInfo>() // cell location id的新结构
    private val cellnamemap = mutableMapOf<String, CellInfo>() // cell location name的新结构
    private val cellaliasmap = mutableMapOf<String, CellInfo>() // cell alias name的新结构
    private val cellHeightMap = mutableMapOf<String, CellInfo>() // cell point id + height 的查询结构
    private val cellPointMap = mutableMapOf<Long, MutableList<CellInfo>>() // pointId → List<CellInfo> 多货位支持
    private val shelfmap = mutableMapOf<Long, MapShelf>() // 快速从 locationid查询: shelfid和name
    /**
     * Entry weight grows with segment count, e.g. a 10-segment path weighs 20 + 40 + 160 = 220;
     * the cap is the per-scene MB setting times Helpers.MB, and the TTL converts hours to
     * milliseconds.
     */
    private val p2pPathCache = LRUCache<String, PathListModel>(
        maxWeight = RCSEnv.RCS_MAX_PATH_MEM_PER_SCENE_MB.toLong() * Helpers.MB,
        weigher = { _, path -> 20L + path.pathList.size * 4L + 160L },
        ttlMillis = RCSEnv.RCS_P2P_PATH_CACHE_TTL_HOURS * 3600 * 1000L
    )

    private var spacemanager: ISpaceCalculatorV3 = ISpaceCalculatorV3.EMPTY

    /**
     * 安全最小旋转半径(m)。
     * @deprecated 旋转半径已迁移到车型管理(agv_model.chas_radius)，请使用 robot.info.safeRotationRadius()
     */
    @Deprecated("旋转半径已迁移到车型管理(agv_model.chas_radius)，请使用 robot.info.safeRotationRadius()")
    val minSafeDistance: Double get() = this.info.safeDist.coerceAtLeast(RobotTolerance.MinSafeDistance.value)

    /**
     * Tries an exact match on the PointHelper key first, then falls back to nearPointOf with the
     * scene's maxXyMiss, no heading filter and model 0.
     */
    fun pointOf(x: Double, y: Double): PointModel? {
        if(this.pointMap.isEmpty()) return null
        val pid = PointHelper.xy2pt(x, y)
        val p = pointMap.get(pid)
        if (p != null) return p
        //直线寻点
        return nearPointOf(x, y)
    }

    /**
     * 直接根据x，y，heading和车型近寻点(带heading过滤)
     * @param heading 如果不为null，则近寻点时只匹配角度与heading接近的点（排除大角度点）
     */
    fun pointOfHeading(x: Double, y: Double, heading: Double? = null, agvModelId: Int = 0): PointModel? {
        if(this.pointMap.isEmpty()) return null
        return nearPointOf(x, y, this.info.maxXyMiss, heading, agvModelId)
    }

    /**
     * 检查点的角度和车型是否匹配给定的heading和车型
     * @param heading 期望方向(deg)，null 表示任意方向
     * @param maxAngleMiss 最大角度偏差(deg)，与 heading 不同方向的点将被排除
     */
    fun matchesHeadingAndModel(p: PointModel, heading: Double?, maxAngleMiss: Double, agvModelId: Int = 0): Boolean {
        // 检查车型准入
        if(!p.isVehicleTypeCompatible(agvModelId)) return false
        // 无heading约束，跳过角度过滤
        if(heading == null) return true
        // 原地旋转点：任意角度均可，跳过
        if(p.rotateFlag) return true
        // 无角度配置：跳过
        if(p.headingAngles().isEmpty()) return true
        // 检查是否有任意角度与heading接近
        return p.headingAngles().any { ha ->
            kotlin.math.abs(PointHelper.getInterAngle(ha, heading)) <= maxAngleMiss
        }
    }

    /**
     * 从给定点附近寻找最近的点 (带heading角度过滤+车型过滤+曼哈顿距离)
     * @param heading 如果不为null，只匹配角度与heading接近(≤maxAngleMiss)的点
     * @param agvModelId 车型型号，用于过滤车型管控列表
     */
    fun nearPointOf(x0: Double, y0: Double, xymiss: Double = this.info.maxXyMiss, heading: Double? = null, agvModelId: Int = 0): PointModel? {
        // Scans the 3x3 block of unit squares around the floored input, e.g. (4.7, 2.2) covers x
        // 3..5 and y 1..3, keeping only points that pass matchesHeadingAndModel.
        val x1 = floor(x0).toLong().toDouble() - 1
        val x2 = x1 + 2
        val y1 = floor(y0).toLong().toDouble() - 1
        val y2 = y1 + 2
        // Each candidate is paired with its Manhattan distance; those beyond xymiss are dropped
        // and the nearest remaining wins, with null when none is left.
        return (x1.toLong()..x2.toLong()).flatMap { x ->
            (y1.toLong()..y2.toLong()).flatMap { y ->
                val k = xy2key(x, y)
                xy2pt.get(k)?.filter { p ->
                    matchesHeadingAndModel(p, heading, this.info.maxAngleMiss, agvModelId)
                } ?: emptyList()
            }
        }.map { p ->
            Pair(p, PointHelper.getManhattanDistance(x0, y0, p.x, p.y))
        }
            .filter { pair -> pair.second <= xymiss }
            .minByOrNull { pair -> pair.second }
            ?.first
    }

    fun pointOf(pointId: Long): PointModel? {
        return this.id2pt[pointId]
    }

    /**
     * empty is built once when the class initialises, from MapScene.emptyScene.
     */
    companion object{
        val gHandleCounter = AtomicLong(0)
        var ENABLEPATHCACHE = true
        val gInvalidDistance = 9999.0
        val empty = SceneModel(MapScene.emptyScene)
    }

    private fun xy2key(x: Double, y: Double): Long {
        return xy2key(floor(x).toLong(), floor(y).toLong())
    }

    /**
     * Offsets both axes by 1000 before packing, e.g. (3, -2) gives 1003 * 10000 + 998 = 10030998;
     * keys stay distinct only while y + 1000 lies within 0..9999.
     */
    private fun xy2key(x: Long, y: Long): Long {
        val x1 = x + 1000
        val y1 = y + 1000
        return x1 * 10000L + y1
    }

    /**
     * Must run after pointMap is set, otherwise pointOf(id) and nearPointOf find nothing; returns
     * this so the build calls can be chained.
     */
    fun buildPointIndex(): SceneModel {
        val id2pt = mutableMapOf<Long, PointModel>()
        val xy2pt = mutableMapOf<Long, MutableList<PointModel>>()
        for(pt in this.pointMap.values){
            id2pt[pt.pointId] = pt
            val k = xy2key(pt.x, pt.y)
            val pl = xy2pt[k]
            if (pl == null) {
                xy2pt[k] = mutableListOf(pt)
            }
            else {
                pl.add(pt)
            }
        }
        // The new maps are assigned whole, so readers see either the old index or the finished new
        // one.
        this.id2pt = id2pt
        this.xy2pt = xy2pt
        return this
    }

    fun buildPathIndex(): SceneModel {
        val map = mutableMapOf<String, PathModel>()
        val idx = mutableMapOf<Long, PathModel>()
        // If two paths share a key, the later one in pathList overwrites the earlier.
        for(path in this.pathList){
            map[path.key] = path
            idx[path.longkey] = path
        }
        this.pathmap = map
        this.pathidx = idx
        return this
    }

    /**
     * Clears and refills every cell index; in the single-value maps a later cell with the same id,
     * name or height key replaces an earlier one.
     */
    fun setcelllist(celllist: List<CellInfo>): SceneModel {
        cellmap.clear()
        cellnamemap.clear()
        cellaliasmap.clear()
        cellHeightMap.clear()
        cellPointMap.clear()
        for (cell in celllist) {
            cellmap[cell.cellid] = cell
            // Key is the location id, a colon and the height run through format(2), so
            // cellof(locid, height) finds a cell only when its height formats the same way.
            cellHeightMap[cell.locationid.toString() + ":" + cell.height.format(2)] = cell
            // Unlike the other maps, this keeps every cell of a point, in list order.
            cellPointMap.getOrPut(cell.pointid) { mutableListOf() }.add(cell)
            // Names and aliases are stored lowercased, which makes cellof(name) case-insensitive.
            cell.cellname?.let { cellnamemap[it.lowercase()] = cell }
            cell.aliasname?.let { cellaliasmap[it.lowercase()] = cell }
        }
        return this
    }

    fun setshelflist(shelflist: List<MapShelf>): SceneModel {
        shelfmap.clear()
        for (shelf in shelflist) {
            shelfmap[shelf.locationId] = shelf
        }
        return this
    }

    /**
     * 根据场景的模型信息，构建占用对象
     */
    fun buildSpaceManager(){
        this.spacemanager = Spaces.getSpaceCalculatorV3(this)
    }

    /**
     * 返回场景的空间占用计算器
     */
    fun spacemanager(): ISpaceCalculatorV3 {
        return this.spacemanager
    }

    fun cellof(cellid: Long): CellInfo? {
        return cellmap[cellid]
    }

    /**
     * An alias match takes priority over a cell-name match.
     */
    fun cellof(cellname: String): CellInfo? {
        val cell = cellaliasmap[cellname.lowercase()]
        if (cell != null) return cell
        return cellnamemap[cellname.lowercase()]
    }

    fun cellof(locid: Long, height: Double): CellInfo? {
        return cellHeightMap["${locid}:${height.format(2)}"]
    }

    /**
     * The name is only tried when the id lookup misses.
     */
    fun cellof(cellid: Long, cellname: String?): CellInfo? {
        val cell = cellof(cellid)
        if (cell != null) return cell
        if (cellname != null) {
            return cellof(cellname)
        }
        return null
    }

    fun shelfof(locid: Long): MapShelf? {
        return shelfmap[locid]
    }

    fun pathof(pathkey: String): PathModel? {
        return this.pathmap.get(pathkey)
    }

    fun pathof(pathkey: Long): PathModel? {
        return this.pathidx.get(pathkey)
    }

    /**
     * 当前RCS场景是否支持AGV自动充电
     * @return false的时候，所有AGV不能自动充电
     */
    fun autochargable(): Boolean {
        // Both the scene's charflag and a charge mode of SceneChargeFlag.charge are required.
        return this.info.charflag && chargingmode == SceneChargeFlag.charge
    }

    /**
     * 根据停靠点ID获取该点的所有货位（多货位支持）
     */
    fun getCellsByPoint(pointId: Long): List<CellInfo> {
        return cellPointMap[pointId] ?: emptyList()
    }

    /**
     * 根据货位获取其外侧货位
     * 外侧货位：相同停靠点+相同高度+相同方向+深度号为"外侧"的货位
     * @param innerCellId 内侧货位ID
     * @return 外侧货位，如果不存在则返回null
     */
    fun getOuterCell(innerCellId: Long): CellInfo? {
        val innerCell = cellof(innerCellId) ?: return null

        // 查找同一停靠点下的其他货位
        val cells = getCellsByPoint(innerCell.pointid)

        // Returns the first cell under the same point, other than the inner cell itself, with
        // height within 0.1, the same direction and the Outer depth code.
        return cells.firstOrNull { cell ->
            cell.cellid != innerCellId &&                              // 不是原货位
            kotlin.math.abs(cell.height - innerCell.height) < 0.1 &&    // 同一高度（允许0.1米误差）
            cell.direction == innerCell.direction &&                    // 同一方向ID
            cell.depth == DualDepthFlag.Outer.code                      // 深度号为"外侧"
        }
    }

    /**
     * 取源点和目标点在地图上的最短路径距离
     */
    fun getMapDistance(src: PointModel, dst: PointModel, sideMoveEnabled: Boolean): Double {
        // Uses the angle of the first leaving path as the chassis angle; a point with no leaving
        // paths, or no route, yields gInvalidDistance (9999.0).
        val angle = src.leavingPathList.firstOrNull()?.leavingAngle()?.toInt() ?: return gInvalidDistance
        
        val path = findShortestPath(src, dst, angle, 0, emptySet(), sideMoveEnabled)?.weight ?: return gInvalidDistance
        return path
    }


    /**
     * 寻找最短路径
     * @param excludepathset 排除的路径idx集合
     */
    fun findShortestPath(
        src: PointModel,
        dst: PointModel,
        chasangle: Int,
        agvModelId: Int = 0,
        excludepathset: Set<Long> = emptySet(),
        sideMoveEnabled: Boolean
    ): PathListModel? {
        // 如果源点和目标点是同一个点，或者距离不超过最大XY误差，则直接返回一个路径
        if (src.pointId == dst.pointId || PointHelper.getDistance(src.x, src.y, dst.x, dst.y) <= this.info.maxXyMiss) {
            // Same point, or straight-line distance within maxXyMiss, skips planning and returns a
            // one-segment path.
            return PathListModel( listOf(PathModel(src, dst)))
        }

        // Excluded ids are sorted so that equal sets produce the same key whatever their iteration
        // order.
        val pathkey = "${src.handle}>${dst.handle},a=$chasangle,m=$agvModelId,ex=${excludepathset.sorted().joinToString()},side=$sideMoveEnabled"

        // Turning ENABLEPATHCACHE off skips only this read; results are still written to the cache
        // below.
        if(ENABLEPATHCACHE) {
            val cached = p2pPathCache.getIfPresent(pathkey)
            if (cached != null) {
                // 缓存的空路径表示无路可达
                return if(cached.isEmpty()) null else cached
            }
        }

        // A null result is stored as PathListModel.empty, so an unreachable pair is not searched
        // again until the entry expires or is evicted.
        return FunctionTracker.begin(this, "findShortestPath", 139, "src=${src.pointId} dst=${dst.pointId} a=$chasangle") {
            findPathAStar(src, dst, chasangle, agvModelId, excludepathset, sideMoveEnabled).also { path ->
                p2pPathCache.put(pathkey, path ?: PathListModel.empty)
            }
        }
    }

    /**
     * 统计路径列表中角度变化的次数
     */
    private fun countAngleChanges(pathlist: List<PathModel>): Int {
        // The first segment counts as one change, e.g. angles 0, 0, 90, 90, 0 give 3.
        if (pathlist.isEmpty()) return 0
        var last = 0.0
        var changes = 0
        pathlist.forEachIndexed { i, p ->
            if (i == 0) {
                last = p.angle
                changes = 1
            }
            else if (p.angle != last) {
                changes += 1
                last = p.angle
            }
        }
        return changes
    }

    // 把PointModel和PathModel做成一个pair，并按weight进行排序
    private fun comparePointAndPath(a: Pair<PointModel, List<PathModel>>, b: Pair<PointModel, List<PathModel>>): Int {
        // Orders candidates by total weight, then by fewer angle changes, then by the padded
        // point-list string, so ties resolve the same way every time.
        val pathlista = a.second
        val pathlistb = b.second
        val weight1 = pathlista.sumOf { it.weight }
        val weight2 = pathlistb.sumOf { it.weight }
        val c1 = weight1.compareTo(weight2)
        if(c1 != 0) return c1 // 第一优化目标：权重小
        val anglecount1 = countAngleChanges(pathlista)
        val anglecount2 = countAngleChanges(pathlistb)
        val c2 = anglecount1.compareTo(anglecount2)
        if(c2 != 0) return c2 // 第二优化目标：数量小
        val pl1 = pointListKey(pathlista)
        val pl2 = pointListKey(pathlistb)
        return pl1.compareTo(pl2) //第三优化目标：字串比较小
    }

    private fun pointListKey(pathlist: List<PathModel>): String {
        // 写一个对pointlist做比较大小的方法，但是点号位数不足的在高位填充0
        // 否则后面的比较会出现9 vs 11
        var pl = pathlist.map { it.src.pointId }.toMutableList()
        pathlist.lastOrNull()?.let { pl.add( it.dst.pointId)}
        // 对每个点做填充，直到10位数
        return pl.map { it.toString().padStart(10, '0') }.toString()
    }

    private fun findPathAStar(
        src: PointModel,
        dst: PointModel,
        chasangle: Int,
        agvModelId: Int,
        excludepathset: Set<Long> = emptySet(),
        sideMoveEnabled: Boolean
    ): PathListModel? {
        // The planner returns point ids; ids with no point in id2pt are dropped.
        val ids = AStarPathPlanningV2.find(this, src.pointId, dst.pointId, chasangle, agvModelId, excludepathset, sideMoveEnabled)
        val pointList = ids.mapNotNull { pointOf(it) }
        // An empty point list, or one that produces an empty PathListModel, is reported as no
        // route.
        if(pointList.isEmpty()) return null
        val path = PathListModel.ofPointList(pointList)
        return if (path.isEmpty()) null else path
    }

}
