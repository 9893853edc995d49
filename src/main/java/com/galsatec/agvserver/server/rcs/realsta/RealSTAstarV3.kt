/*
 * Plans one robot's route over a point-and-path map with a best-first A* search whose nodes carry
 * location, heading and time. astar seeds a pooled priority queue with a start node, then
 * repeatedly pops the cheapest node and hands it to astar_visitnode. astar_visitnode returns a
 * plan once the goal is reached; otherwise it generates wait, in-place rotation and
 * forward/backward/sideways move children. Each child goes through astar_appendchildnode, which
 * checks a closed list keyed by time, point and heading, and then through pushnode, which applies
 * the time limit and updates the shared AStarResult counters. Collision checks test the swept
 * shapes supplied by ISpaceCalculatorV3 against obstacle shapes.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.constant.RCSOptions
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.agvserver.server.rcs.collision.v1.SimpleShapeFactory
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceCalculatorV3
import com.galsatec.common.strings.DoubleExtension
import java.util.PriorityQueue
import kotlin.math.roundToInt

/**
 * Being a singleton, MAXALLOWSECONDS and verbose are process-wide settings read by every search;
 * changing MAXALLOWSECONDS affects every node pushed afterwards.
 */
@Suppress("NAME_SHADOWING")
object RealSTAstarV3 {
    /**
     * 单次A*寻路允许的最大时间步（秒），超过该时间的节点不再入队
     */
    var MAXALLOWSECONDS = 1800.0

    /**
     * When true, pushes, polls, ignored children and each outgoing path's direction tests are
     * printed to standard output.
     */
    var verbose = false

    /**
     * Writes a record to the InfluxDB robot table, tagged with the agent id as a long, this
     * object's simple class name and the given method name.
     */
    private fun info(agent: Int, method:String, msg:Any){
        InfluxLogger.log(
            InfluxTable.robot,
            agent.toLong(),
            this::class.java.simpleName,
            method,
            msg)
    }

    /**
     * Adds up each plan's last node timestep, i.e. its arrival time; an empty plan adds 0.0, so
     * plans ending at 12.5 and 8.0 give 20.5.
     */
    fun get_sum_of_cost(pathlist: List<MovingPlan>): Double {
        var rst = 0.0
        for (path in pathlist) {
            rst += path.nodelist.lastOrNull()?.timestep ?: 0.0
        }
        return rst
    }

    /**
     * Supplies the ConstraintTableV2 that astar passes to every isconstrained call and uses to
     * derive the earliest goal time.
     */
    fun build_constraint_table(
        constraintlist: Iterable<IRealConstraint>,
        agent: Int
    ): ConstraintTableV2 {
        val table = ConstraintTableV2()
        return table
    }

    /**
     * Follows parent links from the goal back to the parentless start node, then reverses the list
     * so nodelist runs from start to goal.
     */
    fun get_path(goalnode: RealAStarNode): MovingPlan {
        val path = MovingPlan(goalnode.agent)
        var curr: RealAStarNode? = goalnode
        while (curr != null) {
            path.nodelist.add(curr)
            curr = curr.parent
        }
        path.nodelist.reverse()
        return path
    }

    /**
     * {
     *   "10":{      //表示表中包含距离为 1.0m 的各种位移/时间组合
     *     "0":0.0,  //表示0.0m时间点
     *     "1":0.1,  //表示在0.1s后位移为 0.1m
     *     "2":0.2,
     *     "3":0.3,
     *   },
     *   "11":{
     *     "0":0.0,
     *     "1":0.16,     //0.1s到0.2s的速度不应该为匀速 0.1m/s
     *     "2":0.2,
     *     "3":0.3,
     *   },
     *   "12":{
     *   }
     * }
     */
    fun create_position_prediction_table(
        vmax: Double=1.5
        ,vacc:Double=0.4
    ): Map<Int, Map<Int, Double>> {
        // For each distance from 0.1 m upward in 0.1 m steps until 30 m is exceeded, builds a
        // position profile sampled every 0.1 s; outer keys are tenths of a metre and inner keys
        // tenths of a second.
        val MAXMETERS = 30.0
        val deltameter = 0.1        //位移表分辨率10cm
        val deltaseconds = 0.1      //时间表分辨率100ms
        // Accumulated by repeated addition, so it drifts from exact tenths; keys use roundToInt
        // rather than truncation, e.g. 0.30000000000000004 still maps to 3.
        var totalmeters = 0.0
        val rangemap = mutableMapOf<Int, Map<Int, Double>>()
        while (true) {
            totalmeters += deltameter
            if (totalmeters > MAXMETERS) break
            val timemap = mutableMapOf<Int, Double>()
            rangemap[(totalmeters * 10).roundToInt()] = timemap
            // Movement gives the total time to cover this distance with the given top speed and
            // acceleration; it decides where the inner loop stops.
            val totalseconds = Movement.getTotalSeconds(totalmeters,vmax,vacc)
            var t = 0.0
            timemap[0] = 0.0
            while (true) {
                t += deltaseconds
                val hundredmillis = (t * 10).roundToInt()
                // The first sample at or after the travel time is pinned to the full distance and
                // ends the profile, so the last entry equals the outer key's distance even if the
                // 0.1 s step overshoots arrival.
                if (t >= totalseconds) {
                    timemap[hundredmillis] = totalmeters
                    break
                }
                // Intermediate samples come from Movement's prediction starting at speed 0.0,
                // evaluated t seconds after departure.
                val meters = Movement.getPredictedPosition(totalmeters,vmax,vacc,0.0,t)
                timemap[hundredmillis] = meters
            }
        }
        return rangemap
    }

    /**
     * Built once when the object initialises, with 1.2 and 0.3 instead of the defaults 1.5 and
     * 0.4.
     */
    val DISPLACEMENTTABLE = create_position_prediction_table(1.2, 0.3)

    /**
     * Converts seconds to a count of 100 ms steps, rounding to nearest: 2.34 gives 23, 2.36 gives
     * 24.
     */
    fun Double.hundredmillis():Int{
        return (this * 10).roundToInt()
    }
    /**
     * Rounds to one decimal place: 2.36 becomes 2.4, 2.34 becomes 2.3.
     */
    fun Double.format01():Double{
        return (this * 10).roundToInt() / 10.0
    }

    fun compute_rotate_spaces(info: RobotInfo, spacemanager: ISpaceCalculatorV3, srcloc: PointModel): List<IShape> {
        // The target heading is not passed, so every rotation at a point is checked against the
        // same shapes.
        return spacemanager.getrotatespaces(info,srcloc)
    }

    fun compute_moving_spaces(
        info: RobotInfo,
        spacemanager: ISpaceCalculatorV3,
        srcloc: PointModel,
        dstloc: PointModel,
        curdir: Double
    ): List<IShape> {
        // Shapes swept while driving from srcloc to dstloc starting at heading curdir.
        return spacemanager.getmovingspaces(info, srcloc,dstloc,curdir)
    }

    fun compute_waiting_timespaces(info: RobotInfo, spacemanager: ISpaceCalculatorV3, srcloc: PointModel, curdir: Double): List<IShape> {
        // Shapes occupied while standing at srcloc with heading curdir.
        return spacemanager.getwaitspaces(info,srcloc,curdir)
    }

    /**
     * 判断给定时空体块列表[spacelist]是否与障碍物[obstacles]相交
     * @param spacelist 时空体块列表
     */
    fun isconstrained(
        agent: Int,
        spacelist: Iterable<IShape>,
        srctime: Double,
        constrainttable: ConstraintTableV2,
        obstacles: Iterable<Obstacle>,
        srcloc: PointModel = PointModel.gEmptyPoint,
        dstloc: PointModel = PointModel.gEmptyPoint
    ): Boolean {
        // Returns true on the first space that hits a blocking obstacle; with srcloc left at the
        // empty default, as for wait and rotate checks, every intersection blocks.
        for (space in spacelist) {
            if (srcloc.isEmpty()){
                val obstacle = obstacles.firstOrNull {
                    space.intersects(it.shape)
                }
                if (obstacle!=null)
                    return true
                continue
            }
            // For moves, an intersecting obstacle blocks only when its fnpass rejects this
            // source/destination pair, so an obstacle can be passable along chosen paths.
            val obstacle = obstacles.firstOrNull {
                space.intersects(it.shape) && !it.fnpass.invoke(srcloc,dstloc)
            }
            if (obstacle != null)
                return true
        }
        return false
    }

    fun pushnode(context: AStarResult, openlist: PriorityQueue<RealAStarNode>, node: RealAStarNode) {
        // Nodes at or beyond the limit are dropped silently: they never enter the open list and
        // are not counted in pushnodes or visitedpoints.
        if (node.timestep>= MAXALLOWSECONDS){
            return
        }
        openlist.add(node)
        context.pushnodes++
        context.visitedpoints.add(node.loc.pointId)
        if (verbose) println("push " + node.string())
    }

    fun popnode(context: AStarResult, openlist: PriorityQueue<RealAStarNode>): RealAStarNode {
        // Yields the node ranked lowest by RealAStarNode's ordering; callers must ensure the queue
        // is non-empty, as astar's loop does.
        val node = openlist.poll()
        if (verbose) println("poll " + node.string())
        // popnodes is the expansion count astar compares against
        // RCSOptions.MAX_ASTAR_EXPANDING_NODES.
        context.popnodes++
        return node
    }

    /**
     * Uses the same compareTo the priority queue orders by, so "better" matches what would be
     * popped first.
     */
    fun betterthan(n1: RealAStarNode, n2: RealAStarNode): Boolean {
        //n1小于n2表示n1代价更低
        return n1.compareTo(n2) < 0
    }

    fun astar(
        agent: Int,
        info: RobotInfo,
        spacemanager: ISpaceCalculatorV3,
        startloc: PointModel,
        startdir: Double,
        goalloc: PointModel,
        heuristicstable: HeuristicsTable,
        constraints: Iterable<IRealConstraint>,
        obstacles: List<Obstacle> = listOf(),
        disabledpaths: Set<Long> = setOf(),
        disabledrotates: Set<Long> = setOf(),
        disabledpoints: Set<Long> = setOf(),
        pathWeightMap: Map<Long, Double> = mapOf(),
        allowwaiting: Boolean = false
    ): AStarResult {
        // Serves both as the statistics holder updated by pushnode/popnode and as the returned
        // result carrying the plan.
        val context = AStarResult()
        val sideMoveEnabled = info.canSideMove()
        //预准备
        val constrainttable = build_constraint_table(constraints, agent)

        // Open and closed structures are borrowed from shared pools and handed back after the loop
        // ends normally.
        val openlist = NodePools.heappool.borrow()
        val closedlist = NodePools.mappool.borrow()
        closedlist.minlocid = spacemanager.scene.pointMap.values.map { it.pointId }.min()

        // A goal node is accepted only once its time in 100 ms steps reaches this value; with an
        // empty constraint table it stays 0, so the first arrival wins.
        var earliestGoalTimestep = 0
        if (constrainttable.isnotempty()) {
            earliestGoalTimestep = constrainttable.maxkey()
        }

        /* 启动节点 */
        val startnode = RealAStarNode(agent,
            flag = MovingFlag.INIT,
            loc = startloc,
            srcpathlist = listOf(),
            dir = startdir,
            gval = 0.0,
            hval = heuristicstable.get(startloc.pointId),
            parent = null,
            timefrom = 0.0,
            timestep = 0.0,
            refspacelist = listOf(TimedSpace(0.0,SimpleShapeFactory.newchas(1.1,1.6,startloc.x,startloc.y,startdir))),
            depth = 0.0
        )
        // The start node is also registered in the closed list, so a child at the same time, point
        // and heading must compare lower to replace it.
        pushnode(
            context,
            openlist,
            startnode
        )
        closedlist.addnode(startnode)

        /* 开始A*搜索 */
        var resultplan: MovingPlan? = null
        while (!openlist.isEmpty()) {
            val node = popnode(context, openlist)
            // Disabled points are filtered when popped, not when pushed, so such nodes still count
            // toward the expansion budget.
            if (disabledpoints.contains(node.loc.pointId)){
                continue
            }
            val plan = astar_visitnode(
                goalloc
                ,earliestGoalTimestep
                ,allowwaiting
                ,info
                ,spacemanager
                ,agent
                ,constrainttable
                ,obstacles
                ,disabledrotates
                ,disabledpaths
                ,sideMoveEnabled
                ,closedlist
                ,context
                ,openlist
                ,pathWeightMap
                ,heuristicstable
                ,node)
            // The first plan found ends the search; because the cheapest node is popped first, it
            // comes from the lowest-ranked goal node reached.
            if (plan != null){
                resultplan = plan
                break
            }
            // When the budget is exhausted the result is returned with plan left unset.
            if (context.popnodes >= RCSOptions.MAX_ASTAR_EXPANDING_NODES) {
                return context
            }
        }

        NodePools.heappool.release(openlist)
        NodePools.mappool.release(closedlist)

        // Stays null if the open list emptied without reaching the goal.
        context.plan = resultplan
        return context
    }

    /**
     * Forward travel needs a non-side path with the forward flag whose angle matches the heading
     * after both are normalised to 0–360; e.g. path angle -90 matches heading 270.
     */
    fun forwardable(path: PathModel, dir: Double): Boolean {
        if (path.sideMove())
            return false
        val a1 = PointHelper.normalize_degree_0to360(path.angle)
        val a2 = PointHelper.normalize_degree_0to360(dir)
        return path.forwardFlag && PointHelper.angleequals(a1, a2)
    }

    /**
     * Backward travel needs the backward flag and a path angle opposite the heading: heading 0
     * drives backwards along a path at 180.
     */
    fun backwardable(path: PathModel, dir: Double): Boolean {
        if (path.sideMove())
            return false
        val a1 = PointHelper.normalize_degree_0to360(path.angle)
        val a2 = PointHelper.normalize_degree_0to360(dir + 180)
        return path.backwardFlag && PointHelper.angleequals(a1, a2)
    }

    /**
     * Only side-move paths at 90° either side of the heading qualify, e.g. heading 0 accepts 90
     * and 270; forward and backward flags are not consulted.
     */
    fun sideable(path: PathModel, dir: Double): Boolean {
        if (!path.sideMove())
            return false
        val a1 = PointHelper.normalize_degree_0to360(path.angle)
        val d1 = PointHelper.normalize_degree_0to360(dir + 90)
        val d2 = PointHelper.normalize_degree_0to360(dir - 90)
        return PointHelper.angleequals(a1, d1) || PointHelper.angleequals(a1, d2)
    }

    private fun isconstrained_log(agent: Int, msg: Any) {
        info(agent,"isconstrained",msg)
    }

    private fun astar_appendchildnode(
        closedlist: RealNodeMap,
        context: AStarResult,
        openlist: PriorityQueue<RealAStarNode>,
        childnode: RealAStarNode
    ) {
        // Deduplicates by (timestep, point id, heading); a child is recorded and queued only if
        // none exists or it compares strictly lower, so ties keep the first node. A replaced node
        // is not removed from the open list.
        val existingnode = closedlist.getnode(childnode.timestep,childnode.loc.pointId,childnode.dir)
        if (existingnode==null || betterthan(childnode, existingnode)) {
            closedlist.addnode(childnode)
            pushnode(context, openlist, childnode)
        }
        else{
            if (verbose)
                println("ignored ${childnode.loc.pointId}")
        }
    }

    private fun astar_moveto(
        pathWeightMap: Map<Long, Double>,
        info: RobotInfo,
        spacemanager: ISpaceCalculatorV3,
        agent: Int,
        constrainttable: ConstraintTableV2,
        obstacles: List<Obstacle>,
        heuristicstable: HeuristicsTable,
        closedlist: RealNodeMap,
        context: AStarResult,
        openlist: PriorityQueue<RealAStarNode>,
        flag: MovingFlag,
        path: PathModel,
        curr: RealAStarNode
    ) {
        val dstloc = path.dst
        // Heading after the move: forward faces along the path, sideways keeps the current
        // heading, backward faces opposite, e.g. path angle 30 gives 210.
        val chasdir = when (flag) {
            MovingFlag.FORD -> path.angle
            MovingFlag.SIDE -> curr.dir
            else -> PointHelper.normalize_degree_0to360(path.angle + 180)
        }
        val parent = curr
        //上一步是行驶过来的，则不直接驶回上一个点，避免来回往复
        when(parent.parent?.flag) {
            MovingFlag.FORD, MovingFlag.SIDE, MovingFlag.BACK -> {
                if (parent.parent!!.loc.pointId == dstloc.pointId) {
                    return
                }
            }
            else -> {}
        }
        val srcloc = parent.loc
        if (srcloc.pointId == dstloc.pointId){
            return
        }
        // Cost adds the path weight plus any caller-supplied extra keyed by longkey: parent 4.0,
        // weight 2.5, extra 1.0 gives 6.5.
        val gval = parent.gval + path.weight + (pathWeightMap[path.longkey] ?: 0.0)
        val spacelist = compute_moving_spaces(info, spacemanager, srcloc, dstloc,curr.dir)
        val srctime = parent.timestep
        if (isconstrained(agent, spacelist, srctime, constrainttable, obstacles,srcloc,dstloc)) {
            return
        }
        val childnode = RealAStarNode(
            agent,
            flag = flag,
            loc = dstloc,
            srcpathlist= curr.srcpathlist.toMutableList().also {
                it.add(path)
            },
            dir = chasdir,
            gval = gval,
            hval = heuristicstable.get(dstloc.pointId),    // 估价值作用：有效降低探索节点数量
            parent = parent,
            timestep = srctime,
            depth = parent.depth + 1
        )
        astar_appendchildnode(closedlist, context, openlist, childnode)
    }

    private fun astar_visitnode(
        goalloc: PointModel
        , earliestGoalTimestep: Int
        , allowwaiting: Boolean
        , info: RobotInfo
        , spacemanager: ISpaceCalculatorV3
        , agent: Int
        , constrainttable: ConstraintTableV2
        , obstacles: List<Obstacle>
        , disabledrotates: Set<Long>
        , disabledpaths: Set<Long>
        , sideMoveEnabled: Boolean
        , closedlist: RealNodeMap
        , context: AStarResult
        , openlist: PriorityQueue<RealAStarNode>
        , pathWeightMap: Map<Long, Double>
        , heuristicstable: HeuristicsTable
        , curr: RealAStarNode):MovingPlan?{

        /* 验证是否是最终到达节点 */
        if (curr.loc.pointId == goalloc.pointId && curr.timestep.hundredmillis() >= earliestGoalTimestep) {
            // The goal matched on point id and time, so the plan is rebuilt through parent links.
            return get_path(curr)
        }

        /* 尝试在本点上等待就绪 */
        if (allowwaiting){
            // Waiting keeps point, heading and path list and adds a fixed 0.3 to the cost; its
            // shapes are checked with srcloc empty, so any obstacle overlap blocks it.
            val waitspace = compute_waiting_timespaces(info,spacemanager,curr.loc, curr.dir)
            if (!isconstrained(agent, waitspace, curr.timestep, constrainttable, obstacles)) {
                val childnode = RealAStarNode(
                    agent,
                    flag = MovingFlag.WAIT,
                    loc = curr.loc,
                    srcpathlist = curr.srcpathlist,
                    dir = curr.dir,
                    gval = curr.gval + 0.3,
                    hval = curr.hval,
                    parent = curr,
                    depth = curr.depth + 1
                )
                astar_appendchildnode(closedlist, context, openlist, childnode)
            }
        }

        /* 尝试原地旋转 */
        if (curr.loc.rotateFlag && !disabledrotates.contains(curr.loc.pointId)) {
            // Rotation targets come from outgoing paths, excluding disabled ones,
            // vehicle-incompatible ones and side-move paths on robots that cannot side-move.
            for (outgoingpath in curr.loc.leavingPathList.filter {
                !disabledpaths.contains(it.longkey)
                    && it.isVehicleTypeCompatible(info.modelId)
                    && (!it.sideMove() || sideMoveEnabled)
            }) {
                val dstdirs: List<Double>
                // A side-move path needs the chassis perpendicular to it, so both headings are
                // offered; path angle 0 yields 90 and 270.
                if (outgoingpath.sideMove()) {
                    dstdirs = listOf(
                        PointHelper.normalize_degree_0to360(outgoingpath.angle() + 90)
                        ,PointHelper.normalize_degree_0to360(outgoingpath.angle() - 90)
                    )
                } else {
                    // Forward wins when both flags are set; a backward-only path at 90 gives -90,
                    // and a path allowing neither is skipped by continue.
                    dstdirs = listOf(
                        if (outgoingpath.forwardFlag)
                            outgoingpath.angle()
                        else if (outgoingpath.backwardFlag)
                            PointHelper.normalize_degree_m180to180(outgoingpath.angle()+180)
                        else
                            continue
                    )
                }
                for (dstdir in dstdirs) {
                    val rotatespace = compute_rotate_spaces(info, spacemanager, curr.loc)
                    if (isconstrained(agent, rotatespace, curr.timestep, constrainttable, obstacles)) {
                        continue
                    }
                    // Each rotation adds a fixed 1.875 to the cost and keeps the point and path
                    // list.
                    val childnode = RealAStarNode(
                        agent,
                        flag = MovingFlag.ROTA,
                        loc = curr.loc,
                        srcpathlist = curr.srcpathlist,
                        dir = dstdir,
                        gval = curr.gval + 1.875,
                        hval = curr.hval,
                        parent = curr,
                        depth = curr.depth + 1
                    )
                    astar_appendchildnode(closedlist, context, openlist, childnode)
                }
            }
        }

        /* 尝试行驶路径离开当前点 */
        for (outgoingpath in curr.loc.leavingPathList) {
            if (verbose){
                println(
                    "path=src:${outgoingpath.src.pointId} dst:${outgoingpath.dst.pointId}"+
                            " angle:${DoubleExtension.format(outgoingpath.angle(),1)} fwd:${forwardable(outgoingpath, curr.dir)} bwd:${backwardable(outgoingpath, curr.dir)} side:${sideable(outgoingpath, curr.dir)}"
                )
            }

            if (disabledpaths.contains(outgoingpath.longkey)){
                continue
            }

            if (!outgoingpath.isVehicleTypeCompatible(info.modelId)){
                continue
            }

            // Both the path and its destination point must accept the robot's model id.
            if (!outgoingpath.dst.isVehicleTypeCompatible(info.modelId)){
                continue
            }

            if (forwardable(outgoingpath, curr.dir)) {
                // Forward and backward attempts are timed by CostLogger under their own tags; side
                // moves are not wrapped.
                CostLogger.log(CostTags.astar_forward) {
                    astar_moveto(
                        pathWeightMap, info, spacemanager, agent, constrainttable, obstacles, heuristicstable,
                        closedlist, context, openlist, MovingFlag.FORD, outgoingpath, curr
                    )
                }
            }
            if (backwardable(outgoingpath, curr.dir)) {
                CostLogger.log(CostTags.astar_backward) {
                    astar_moveto(
                        pathWeightMap, info, spacemanager, agent, constrainttable, obstacles, heuristicstable,
                        closedlist, context, openlist, MovingFlag.BACK, outgoingpath, curr
                    )
                }
            }
            // Side moves need both the robot's capability and a side-move path perpendicular to
            // the current heading.
            if (sideMoveEnabled && sideable(outgoingpath, curr.dir)) {
                astar_moveto(
                    pathWeightMap, info, spacemanager, agent, constrainttable, obstacles, heuristicstable,
                    closedlist, context, openlist, MovingFlag.SIDE, outgoingpath, curr
                )
            }
        }
        // No goal here; any children have been queued for later expansion.
        return null
    }
}
