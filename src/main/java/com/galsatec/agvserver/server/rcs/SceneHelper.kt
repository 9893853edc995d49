/*
 * Builds in-memory scene models from map rows: points and storage locations become PointModel
 * nodes, and each map path becomes up to two directed PathModel edges linked into the nodes'
 * leaving and coming lists. After the edges are built, the scene's point and path indexes are
 * built, the cell and shelf lists are set, and the space manager is built. The object also clamps
 * the robot position and angle tolerances, and caches a distance estimate taken from the scene's
 * shortest-path search. It keeps an older route search that walks a Node tree depth first from the
 * source and collects every loop-free route to the target.
 */
package com.galsatec.agvserver.server.rcs

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.AgvUnderRackAdjustMode
import com.galsatec.agvserver.server.constant.MoveMode
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.dbver.DbverPatchService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.MapLocation
import com.galsatec.agvserver.server.domain.MapPath
import com.galsatec.agvserver.server.domain.MapPoint
import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.domain.MapShelf
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.CurveModel
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.outerplanner.PointXY
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.sceneinfo.ISceneInfoDataService
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object SceneHelper {
    private const val MinDistanceOfPoints = 10.0

    private fun info(method:String, msg:Any?) {
        InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)
    }
    /**
     * The loop polls every 100 ms until DbverPatchService reports completion and has no timeout.
     * Any Throwable from the data service is turned into a LiveAlertMsg carrying the scene id and
     * exception message, which expires after three days, and the caller gets null instead of an
     * exception.
     */
    fun load(sceneId: Long) : SceneModel? {
        while (!DbverPatchService.completed()) {
            Thread.sleep(100)
        }
        return try {
            ISceneInfoDataService.instance().load(sceneId)
        } catch (e:Throwable) {
            EventBusService.raise(LiveAlertMsg(javaClass.simpleName, 45, "${sceneId}号场景加载失败：${e.message}", 0L, sceneId,
                expireSeconds = TimeUnit.DAYS.toSeconds(3)))
            null
        }
    }
    /**
     * 加载点、库位、路径的所有属性，生成场景模型
     */
    fun load(scene: MapScene, mapPointList: List<MapPoint>, mapLocationList: List<MapLocation>,
             mapPathList: List<MapPath>, celllist:List<CellInfo> = listOf(), shelflist:List<MapShelf> = listOf()): SceneModel {
        val sceneModel = SceneModel(scene)

        val pointMap: MutableMap<String, PointModel> = mutableMapOf()
        val pointIdx: MutableMap<Long, PointModel> = mutableMapOf()
        mapPointList.forEach { p ->
            PointModel(p.posX, p.posY).also { it ->
                it.pointId = p.pointId
                it.pointname = p.pointName
                it.parkflag = p.parkFlag
                it.queueFlag = p.queueFlag
                it.rotateFlag = p.rotateFlag
                it.navigationFlag = p.navigationFlag
                it.checkpointFlag = p.checkpointFlag
                // The value is split on commas and entries that do not parse are dropped, so
                // "0,90,x" gives [0.0, 90.0] and a null value gives an empty list.
                it.checkpointAngles = p.checkpointAngles?.split(',')?.mapNotNull{it.toDoubleOrNull()}
                    ?: emptyList()
                it.dodgeflag = p.dodgeFlag
                it.radarmode = p.radarmode
                it.heading = p.heading
                it.safeflag = p.safeflag
                it.allowedVehicleTypes = PointModel.parseAllowedVehicleTypes(p.allowedVehicleTypes)
                // Each point is indexed twice: by string id for pointMap and by its numeric
                // pointId for resolving path endpoints.
                pointMap[it.id] = it
                pointIdx[p.pointId] = it
            }
        }
        //库位
        val rotatableLocations = arrayOf(PointModelCode.shelfarea.code)
        mapLocationList.forEach { p ->
            PointModel(p.posX, p.posY).also { it ->
                it.pointId = p.locationId
                it.pointname = p.locationName
                // Locations are always marked as location, park and dodge points, whatever the row
                // holds; the other flags are copied from the row.
                it.locationFlag = true
                it.modelcode = PointModelCode.ofcode(p.modelCode)
                it.parkflag = true
                it.dodgeflag = true
                it.radarmode = p.radarmode
                // A location can rotate if its row says so or if its model code is the shelf-area
                // code.
                it.rotateFlag = p.rotateflag || rotatableLocations.contains(p.modelCode)
                it.heading = p.heading
                it.safeflag = p.safeflag
                it.checkpointFlag = p.checkpointFlag
                it.checkpointAngles = p.checkpointAngles?.split(',')?.mapNotNull{it.toDoubleOrNull()}
                    ?: emptyList()
                it.navigationFlag = p.navigationFlag
                it.allowedVehicleTypes = PointModel.parseAllowedVehicleTypes(p.allowedVehicleTypes)
                it.aliasName = p.aliasName
                it.underRackAdjustMode = AgvUnderRackAdjustMode.ofcode(p.underRackAdjustMode)
                pointMap[it.id] = it
                // Locations are added after points into the same maps, so a locationId equal to an
                // existing pointId replaces that point in pointIdx, and paths using that id then
                // attach to the location.
                pointIdx[p.locationId] = it
            }
        }

        //从路径、点位分别生成路径对象。如果路径是双向的，则转成两个路径。无论单向还是双向都在路径上加上两个方向的类型标志。
        val pathList: MutableList<PathModel> = sceneModel.pathList
        //读取所有路径的允许通行的车型
        val pathAllowedTypes: Map<Long, List<Int>> = mapPathList.associate { item ->
            item.pathId to PathModel.parseAllowedVehicleTypes(item.allowedVehicleTypes)
        }
        // The try wraps the whole loop, so one failing row stops all later rows while edges
        // already added stay; the error is only logged and the scene is still returned.
        try{
            mapPathList.forEach { p ->
                val p1 = pointIdx[p.srcId] ?: return@forEach
                val p2 = pointIdx[p.dstId] ?: return@forEach

                val headMode = MoveMode.ofcode(p.headMoveMode)
                val backMode = MoveMode.ofcode(p.backMoveMode)

                //判断前进方向
                if (p.headForwardFlag || p.headBackwardFlag || !headMode.isNormal()) {
                    //若headMoveMode为横移但headForwardFlag和headBackwardFlag未置true，则仍然生成正向对象
                    val path = PathModel(p1, p2, p.head_speed_meters())
                    p1.leavingPathList.add(path)
                    p2.comingPathList.add(path)
                    path.forwardFlag = p.headForwardFlag
                    path.backwardFlag = p.headBackwardFlag
                    path.moveMode = headMode
                    path.radarMode = AgvRadarMode.fromCode(p.headRadarMode)
                    path.radarLength = p.headRadarLength
                    //车型约束：禁止小车通过不适合的路径
                    path.allowedVehicleTypes = pathAllowedTypes[p.pathId] ?: listOf()
                    path.headShelfDirection = p.headShelfDirection
                    path.backShelfDirection = p.backShelfDirection
                    pathList.add(path)
                    // Control points are passed in c0, c1 order for this direction; the reverse
                    // edge below swaps them.
                    if (p.curveflag) path.curve = CurveModel(p1,p2,PointXY(p.c0x, p.c0y), PointXY(p.c1x, p.c1y))
                    // The conflict is only logged; the edge still stores both the flags and the
                    // non-normal move mode.
                    if (!headMode.isNormal() && (p.headForwardFlag || p.headBackwardFlag)) {
                        info("load ${scene.sceneId}", "WARNING path=${p.pathId} head_move_mode=${headMode.code} overrides head_forward/backward_flag")
                    }
                }

                //判断后退方向
                if (p.backForwardFlag || p.backBackwardFlag || !backMode.isNormal()) {
                    //若backMoveMode为横移但backForwardFlag和backBackwardFlag未置true，则仍然生成反向对象
                    val path = PathModel(p2, p1, p.back_speed_meters())
                    p2.leavingPathList.add(path)
                    p1.comingPathList.add(path)
                    path.forwardFlag = p.backForwardFlag
                    path.backwardFlag = p.backBackwardFlag
                    path.moveMode = backMode
                    path.radarMode = AgvRadarMode.fromCode(p.backRadarMode)
                    path.radarLength = p.backRadarLength
                    //车型约束
                    path.allowedVehicleTypes = pathAllowedTypes[p.pathId] ?: listOf()
                    //反转车头车尾约束
                    path.headShelfDirection = p.backShelfDirection
                    path.backShelfDirection = p.headShelfDirection
                    pathList.add(path)
                    //将曲线的控制点从0-1顺序转为逆序
                    if (p.curveflag) path.curve = CurveModel(p2,p1,PointXY(p.c1x, p.c1y), PointXY(p.c0x, p.c0y))
                    if (!backMode.isNormal() && (p.backForwardFlag || p.backBackwardFlag)) {
                        info("load ${scene.sceneId}", "WARNING path=${p.pathId} back_move_mode=${backMode.code} overrides back_forward/backward_flag")
                    }
                }
            }
        }catch (e:Throwable){
            info("load ${scene.sceneId}", e.stackTraceToString())
        }

        return sceneModel.also {
            val t0 = Helpers.nanos()
            // pathList needs no assignment because the edges were added directly to
            // sceneModel.pathList; pointMap must be set before the indexes are built.
            it.pointMap = pointMap
            it.buildPointIndex()
            it.buildPathIndex()
            it.setcelllist(celllist)
            it.setshelflist(shelflist)
            it.buildSpaceManager()  //应放在celllist和shelflist的赋值之后
            // Nanoseconds become milliseconds, e.g. 2,500,000 ns gives 2.5, logged as 2.500.
            val dt = (Helpers.nanos() - t0) / 1000000.0
            val sceneId = it.info.sceneId
            val sceneName = it.info.sceneName
            val all = it.pointMap.size
            val nonline = it.pathList.size
            val sideMove = it.pathList.count { it.sideMove() }
            info("load5", "id=$sceneId, name=${sceneName}, points=${all}, paths=${nonline}, sidePaths=${sideMove}, cells=${celllist.size}, cost=${dt.format(3)}")
        }
    }

    /**
     * A path is kept only if both its source and destination pass PointHelper.isPointInPath
     * against the given coordinates; one endpoint inside is not enough.
     */
    fun getInterPathList(scene: SceneModel, x0: Double, y0: Double, x1: Double, y1: Double): List<PathModel> {
        return scene.pathList.filter {path ->
            PointHelper.isPointInPath(x0, y0, x1, y1, path.src.x, path.src.y)
                    && PointHelper.isPointInPath(x0, y0, x1, y1, path.dst.x, path.dst.y)
        }
    }

    fun setXYTolerance(value: Double) {
        // 定位容差范围限制为0.02~1m
        RobotTolerance.MaxXY.value = value.coerceAtLeast(0.02).coerceAtMost(1.0)
    }

    fun setAngleTolerance(value: Double) {
        // The angle tolerance is clamped to 1..30, e.g. 45.0 becomes 30.0 and 0.5 becomes 1.0.
        RobotTolerance.MaxAngle.value = value.coerceAtLeast(1.0).coerceAtMost(30.0)
    }

    /**
     * Entries are shared by all scenes, since the key includes the scene handle, and each one is
     * dropped two days after its last read or write.
     */
    val gMapDistCache: Cache<String, Double> = CacheBuilder.newBuilder()
        .expireAfterAccess(2, TimeUnit.DAYS)
        .build()
    fun guessDistance(scene: SceneModel, srcId: Long, dstId: Long, angle:Int): Double {
        // The angle is not part of the key, so once a pair is cached, later calls with any angle
        // get that value.
        val key = "${scene.handle}:${srcId}:${dstId}"
        gMapDistCache.getIfPresent(key)?.let { return it }
        // Unknown points or a failed search return 9999.0 uncached, so those pairs are searched
        // again on every call.
        val bigValue = 9999.0
        val src = scene.pointOf(srcId) ?: return bigValue
        val dst = scene.pointOf(dstId) ?: return bigValue
        val path = scene.findShortestPath(src, dst, angle, 0, emptySet(), false) ?: return bigValue
        return path.weight.also { gMapDistCache.put(key, it) }
    }

    @Deprecated("see shortest(src, dst)")
    fun findAllPath(src: PointModel, dst: PointModel): List<PathListModel> {
        // The same node, the same id, or points within the XY tolerance give one route made of a
        // single direct PathModel from src to dst.
        if (src === dst || src.id == dst.id || PointHelper.getDistance(src.x, src.y, dst.x, dst.y) <= RobotTolerance.MaxXY.value) {
            return listOf(PathListModel(listOf(PathModel(src, dst))))
        }
        // visit grows a tree from src and appends every node that reaches dst to nodeList; root is
        // also in the list but can match dst only if src is dst, which the early return already
        // handled.
        val root = Node(src, null)
        val nodeList: MutableList<Node> = mutableListOf(root)
        visit(dst, nodeList, root)
        //如果所有分支都没有找到目标点，结果集合为空
        return ArrayList<PathListModel>().also { pathList ->
            nodeList.filter { it.point === dst }.forEach { node ->
                val pl = ArrayList<PathModel>()
                var p = node
                while (p.parent != null) {
                    pl.add(p.pathFromParent!!)
                    p = p.parent!!
                }
                pathList.add(PathListModel(pl.reversed()))
            }
        }
    }

    /**
     * A leaving path is skipped when its destination is already on this branch, which keeps routes
     * loop-free. Children that reach dst are recorded and not expanded further, and the rest are
     * searched depth first, cheapest accumulated weight first.
     */
    private fun visit(dst: PointModel, nodeList: MutableList<Node>, node: Node) {
        //先展开当前节点的所有子节点
        val more = ArrayList<Node>()
        node.point.leavingPathList.forEach { path ->
            val p2 = path.dst
            if (node.isPointInTree(p2)) return@forEach
            val child = Node(p2, path, node).also {node.children.add(it)}
            if (p2 !== dst) more.add(child)else nodeList.add(child)
        }
        //再深度优先
        more.sortedBy { it.weight }.forEach { visit(dst, nodeList, it) }
    }
    /**
     * A tree node holds the point reached, the edge used to reach it, and links to its parent and
     * children.
     */
    data class Node(val point: PointModel,
                    val pathFromParent: PathModel? = null,
                    val parent: Node? = null,
                    val children: MutableList<Node> = mutableListOf()
    ) {
        /**
         * The weight is computed once at construction by summing pathFromParent weights up to the
         * root, e.g. edges of weight 3 and 5 give 8, and the root's weight is 0.
         */
        val weight: Double = calcWeight()

        /**
         * The check compares by reference (===) against this node and every ancestor, so two
         * different PointModel objects with equal ids are not treated as the same point.
         */
        fun isPointInTree(p:PointModel): Boolean {
            if (p === point) return true
            var parent = this.parent
            while (parent != null) {
                if (parent.point === p) return true
                parent = parent.parent
            }
            return false
        }

        private fun calcWeight():Double {
            var w = 0.0
            var p: Node? = this
            while (p?.pathFromParent != null){
                w += p.pathFromParent?.weight ?: 0.0
                p = p.parent
            }
            return w
        }

        /**
         * Each node gives its x and y, truncated to Int and written together, and the parts run
         * from the root to this node joined by "-". For example, a root at (0,0) and a child at
         * (12.7,3.2) give "00-123".
         */
        fun path():String {
            val list = ArrayList<String>()
            list.add("" + point.x.toInt() + point.y.toInt())
            var p = parent
            while (p != null) {
                list.add("" + p.point.x.toInt() + p.point.y.toInt())
                p = p.parent
            }
            return list.reversed().joinToString("-")
        }
    }
}
