/*
 * Runs a time-space A* search for one agent over the scene's points and paths, and returns a
 * MovingPlan when the goal is reached. astar builds a start node and pushes it onto a pooled
 * priority queue, then pops nodes one at a time until a goal node is found, the queue empties or
 * the expansion budget runs out. astarVisitnode expands each popped node into wait, rotate,
 * forward and backward children. For each child, the space it occupies comes from ISpaceManager,
 * and isconstrained checks that space against the constraint table and the obstacles.
 * astarAppendchildnode keeps a child only if it beats any node already stored for the same time,
 * point and heading. The state shared across calls is object-level: MAXALLOWSECONDS, verbose, and
 * the displacement table built once when the object is initialised.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.constant.RCSOptions
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.agvserver.server.rcs.collision.v1.SimpleShapeFactory
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceManager
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format
import java.util.PriorityQueue
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 时空 A* 搜索。搜索状态均为局部变量，开放列表与闭集从对象池借用。
 */
object RealSTAstarV2 {

    /**
     * 记录位置点容差计算表。
     * 未开始运动时点自身的位移为0。
     * 运动中的位置根据移动距离和加减速按100ms粒度进行预测。
     * key: 距离(0.1m)，value: 时间(100ms) -> 预测位置(m)
     */
    val DISPLACEMENTTABLE =
        create_position_prediction_table(vmax = 1.2, vacc = 0.3)

    /**
     * Upper bound on a node's timestep, in seconds; pushnode silently drops any node at or beyond
     * it. This is a shared mutable global, so changing it affects every later search.
     */
    var MAXALLOWSECONDS = 1800.0

    /**是否输出日志*/
    var verbose: Boolean = false

    /**
     * Adds up the timestep of each plan's last node; a plan with no nodes adds 0. For example,
     * plans ending at 12.0 s and 7.0 s give 19.0.
     */
    fun get_sum_of_cost(pathlist: List<MovingPlan>): Double {
        return pathlist.fold(0.0) { sum, path -> sum + (path.nodelist.lastOrNull()?.timestep ?: 0.0) }
    }

    /**
     * astar calls this once per search; isconstrained queries the returned table by 100 ms slot
     * and astar reads its largest key.
     */
    fun build_constraint_table(
        constraintlist: Iterable<IRealConstraint>,
        agent: Int
    ): ConstraintTableV2 {
        val table = ConstraintTableV2()
        return table
    }

    /**
     * Follows parent links from the goal node back to the start node, whose parent is null, then
     * reverses the list so it runs from start to goal. The plan's agent is taken from the goal
     * node.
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
     * Outer key is distance in 0.1 m units (1 to 300), inner key is elapsed time in 100 ms units,
     * and the value is the metres travelled from rest. Each inner map starts at slot 0 with 0.0
     * and ends at the first slot whose time reaches Movement.getTotalSeconds, where the value is
     * clamped to the full distance.
     */
    fun create_position_prediction_table(
        vmax: Double = 1.5,
        vacc: Double = 0.4
    ): Map<Int, Map<Int, Double>> {
        // 最大预测距离30米
        val MAXMETERS = 0.1 * 300

        // Distances and times build up by repeated addition, so small float drift appears; keys
        // are rounded with roundToInt, so an accumulated 0.30000000000000004 m still maps to key
        // 3.
        val deltameter = 0.1 //moving distance each step
        val deltaseconds = 0.1 //100millis=0.1second
        var totalmeters = 0.0
        val rangemap = mutableMapOf<Int, Map<Int, Double>>()
        while (true) {
            totalmeters += deltameter
            if(totalmeters > MAXMETERS){
                break
            }
            val timemap = mutableMapOf<Int, Double>()
            rangemap[(totalmeters * 10).roundToInt()] = timemap

            val totalseconds = Movement.getTotalSeconds(totalmeters, vmax, vacc)
            var t = 0.0
            timemap[t.hundredmillis()] = 0.0
            // Steps t by 0.1 s; once t reaches the total travel time the full distance is stored
            // and the loop stops, so every inner map ends exactly at the destination.
            while (true) {
                t += deltaseconds
                val hundredmillis = t.hundredmillis()
                if (t >= totalseconds) {
                    timemap[hundredmillis] = totalmeters
                    break
                }
                val meters =
                    Movement.getPredictedPosition(totalmeters, vmax, vacc, 0.0, t)
                timemap[hundredmillis] = meters
            }
        }
        return rangemap
    }

    /**
     * Converts seconds to a 100 ms slot by rounding to the nearest slot, e.g. 1.26 s becomes 13.
     * The same conversion keys the constraint table and the goal-time check.
     */
    fun Double.hundredmillis() = (this * 10).roundToInt()
    /**
     * Rounds to one decimal place, e.g. 1.26 becomes 1.3.
     */
    fun Double.format01(): Double = (this * 10).roundToInt() / 10.0

    /**
     * Rotation spaces depend only on the point id, so every leaving path at a point gets the same
     * list.
     */
    fun compute_rotate_spaces(
        spacemanager: ISpaceManager,
        srcloc: PointModel
    ): List<TimedSpace> {
        return spacemanager.getrotatespaces(srcloc.pointId)
    }

    /**
     * Moving spaces depend on both ends and on the heading held before the move.
     */
    fun compute_moving_spaces(
        spacemanager: ISpaceManager,
        srcloc: PointModel,
        dstloc: PointModel,
        curdir: Double
    ): List<TimedSpace> {
        return spacemanager.getmovingspaces(srcloc, dstloc, curdir)
    }

    fun compute_waiting_timespaces(
        spacemanager: ISpaceManager,
        srcloc: PointModel,
        curdir: Double
    ): List<TimedSpace> {
        return spacemanager.getwaitspaces(srcloc.pointId, curdir)
    }

    /**
     * Returns true on the first conflict. Each space time is relative and is shifted by srctime to
     * an absolute time; e.g. a space at 1.5 with srctime 4.0 gives 5.5 s, which is slot 55.
     * Obstacles count only from their timefrom onward. Without srcloc (the default empty point,
     * used for waiting and rotating), any overlap with an active obstacle blocks the move. With
     * srcloc, an obstacle blocks only if its fnpass rejects the src-to-dst move.
     */
    fun isconstrained(
        spacelist: Iterable<TimedSpace>,
        srctime: Double,
        constrainttable: ConstraintTableV2,
        obstacles: Iterable<Obstacle>,
        srcloc: PointModel = PointModel.gEmptyPoint,
        dstloc: PointModel = PointModel.gEmptyPoint
    )
            : Boolean {

        for (space in spacelist) {
            val t = space.time + srctime
            // 避开约束表中同一时刻的占用区域
            if (constrainttable[t.hundredmillis()]?.any { it.intersects(space.shape) } == true) {
                return true
            }
            // 如果无位置信息，则只考虑障碍物区域
            if (srcloc.isEmpty()) {
                if (obstacles.any { t >= it.timefrom && space.shape.intersects(it.shape) }) {
                    return true
                }
                continue
            }
            // 规划时需要避开障碍物，除非从起点到终点的路径是通行的
            if (obstacles.any {
                    t >= it.timefrom && space.shape.intersects(it.shape) && !it.fnpass(
                        srcloc,
                        dstloc
                    )
                }
            ) {
                return true
            }
        }
        return false
    }


    /**
     * This is the only entry into the open list. It counts pushes and records the point ids
     * reached. A node dropped for exceeding MAXALLOWSECONDS may already have been stored in the
     * closed map by astarAppendchildnode.
     */
    fun pushnode(context: AStarResult, openlist: PriorityQueue<RealAStarNode>, node: RealAStarNode) {
        // 不接受超出最大允许时长的节点
        if (node.timestep >= MAXALLOWSECONDS) {
            return
        }
        openlist.add(node)
        context.pushnodes++
        context.visitedpoints.add(node.loc.pointId)
        if (verbose) {
            println("push ${node.string()}")
        }
    }

    /**
     * Counts pops; astar compares this count against RCSOptions.MAX_ASTAR_EXPANDING_NODES after
     * each expansion. astar calls this only while the open list is non-empty.
     */
    fun popnode(context: AStarResult, openlist: PriorityQueue<RealAStarNode>): RealAStarNode {
        val node = openlist.poll()
        if (verbose) {
            println("poll ${node.string()}")
        }
        context.popnodes++
        return node
    }


    /**
     * 按节点排序规则，n1 排在 n2 之前即更优
     */
    fun betterthan(n1: RealAStarNode, n2: RealAStarNode): Boolean {
        return n1.compareTo(n2) < 0
    }

    /**
     * Returns an AStarResult whose plan stays null when the open list runs dry or the expansion
     * budget is hit. The start node has gval 0, its heuristic from the table and a 1.1 by 1.6
     * chassis shape at the start pose as its reference space.
     */
    fun astar(
        agent: Int,
        spacemanager: ISpaceManager,
        startloc: PointModel,
        startdir: Double,
        goalloc: PointModel,
        heuristicstable: HeuristicsTable,
        constraints: Iterable<IRealConstraint>,
        obstacles: List<Obstacle> = listOf<Obstacle>(),
        disabledpaths: Set<Long> = setOf<Long>(),
        disabledrotates:Set<Long> = setOf<Long>(),
        allowwaiting: Boolean = true
    ): AStarResult {

        val context = AStarResult()

        val constrainttable = RealSTAstarV2.build_constraint_table(
            constraints,
            agent
        )

        // 开放列表与闭集从对象池借用
        val openlist = NodePools.heappool.borrow()
        val closedlist = NodePools.mappool.borrow()
        // minOf throws NoSuchElementException if the scene has no points.
        closedlist.minlocid = spacemanager.scene.pointMap.values.minOf { it.pointId }

        // The goal is accepted only once the node's 100 ms slot is at least the largest constraint
        // key. For example, with a largest key of 120, arriving at 11.9 s is rejected and 12.0 s
        // is accepted, so an early arrival must keep expanding, e.g. by waiting.
        var earliest_goal_timestep = 0
        if (constrainttable.isnotempty()) {
            earliest_goal_timestep = constrainttable.maxkey()
        }

        //构造初始点 RealAStarNode
        val startnode = RealAStarNode(
            agent = agent,
            flag = MovingFlag.INIT,
            loc = startloc,
            srcpathlist = listOf<PathModel>(),
            dir = startdir,
            gval = 0.0,
            hval = heuristicstable[startloc.pointId],
            parent = null,
            timestep = 0.0,
            timefrom = 0.0,
            refspacelist = listOf(TimedSpace(0.0, SimpleShapeFactory.newchas(1.1, 1.6, startloc.x, startloc.y, startdir))),
            depth = 0.0
        )
        pushnode(
            context,
            openlist,
            startnode
        )
        // 起始节点直接加入闭集
        closedlist.addnode(startnode)

        var resultplan: MovingPlan? = null
        // astarVisitnode returns a plan only when the popped node is an accepted goal; otherwise
        // it pushes children and returns null.
        while (openlist.isNotEmpty()) {

            val keeponloop = astarVisitnode(
                goalloc,
                earliest_goal_timestep,
                allowwaiting,
                spacemanager,
                constrainttable,
                obstacles,
                agent,
                disabledrotates,
                disabledpaths,
                closedlist,
                context,
                openlist,
                heuristicstable,
                curr = popnode(context, openlist)
            )
            if (keeponloop != null) {
                resultplan = keeponloop
                break
            }
            // !!!!!不要清理
            if (context.popnodes >= RCSOptions.MAX_ASTAR_EXPANDING_NODES) {
                return context
            }
        }

        // The borrowed queue and map are handed back to their pools before the result is returned.
        NodePools.heappool.release(openlist)
        NodePools.mappool.release(closedlist)

        context.plan = resultplan
        return context
    }


    /**
     * The path must allow forward travel, and its angle must match the heading after both are
     * normalised to 0..360. For example, an angle of -90 and a heading of 270 both become 270.
     */
    fun forwardable(path: PathModel, dir: Double): Boolean {
        var a1 = PointHelper.normalize_degree_0to360(path.angle)
        val a2 = PointHelper.normalize_degree_0to360(dir)
        return path.forwardFlag && PointHelper.angleequals(a1, a2)
    }

    /**
     * Example: a path angle of 0 and a heading of 180 give 0 and 360, which normalises to 0, so
     * the path is backwardable if backwardFlag is set.
     */
    fun backwardable(path: PathModel, dir: Double): Boolean {
        val a1 = PointHelper.normalize_degree_0to360(path.angle)
        // 反向行走时，小车朝向与路径方向相反
        val a2 = PointHelper.normalize_degree_0to360(dir + 180)
        return path.backwardFlag && PointHelper.angleequals(a1, a2)
    }


    /**
     * The closed map is keyed by timestep, point id and heading. A child replaces a stored node
     * only if it is strictly better under compareTo; ties are ignored. The replaced node is not
     * removed from the open list.
     */
    private fun astarAppendchildnode(
        closedlist: RealNodeMap,
        context: AStarResult,
        openlist: PriorityQueue<RealAStarNode>,
        childnode: RealAStarNode
    ) {
        val existingnode = closedlist.getnode(childnode.timestep, childnode.loc.pointId, childnode.dir)
        // 闭集中已有不差于当前的同状态节点时忽略
        if (existingnode != null && !RealSTAstarV2.betterthan(childnode, existingnode)) {
            if (verbose) {
                println("ignored ${childnode.loc.pointId}")
            }
            return
        }
        closedlist.addnode(childnode)
        pushnode(
            context,
            openlist,
            childnode
        )
    }

    /**
     * Builds one driving child along path. FORD keeps the path angle as the new heading, while
     * BACK uses the opposite angle because the chassis faces away from the travel direction.
     */
    private fun astarMoveto(
        spacemanager: ISpaceManager,
        constrainttable: ConstraintTableV2,
        obstacles: List<Obstacle>,
        heuristicstable: HeuristicsTable,
        agent: Int,
        closedlist: RealNodeMap,
        context: AStarResult,
        openlist: PriorityQueue<RealAStarNode>,
        flag: MovingFlag,
        path: PathModel,
        curr: RealAStarNode
    ) {
        val dstloc = path.dst
        val chasdir = if (flag == MovingFlag.FORD) path.angle else PointHelper.normalize_degree_0to360(
            path.angle + 180
        )

        val parent = curr
        val prevnode = parent.parent

        // 前进或后退之后，只能沿同一方向继续行驶
        when (curr.flag) {
            // A node reached by driving forward may only continue forward, and likewise for
            // backward; INIT, WAIT and ROTA nodes allow either. Changing direction therefore needs
            // a wait or rotation node in between.
            MovingFlag.FORD, MovingFlag.BACK -> {
                if (flag != curr.flag) {
                    return
                }
            }
            else -> {
            }
        }

        // 前一节点为行驶时，不允许回到前一节点所在点
        if (prevnode != null) {
            // Example: if curr's parent sits at point A and was itself reached by driving, a move
            // from curr back to A is refused.
            when (prevnode.flag) {
                MovingFlag.FORD, MovingFlag.BACK -> {
                    if (prevnode.loc.pointId == dstloc.pointId) {
                        return
                    }
                }
                else -> {
                }

            }
        }

        val srcloc = parent.loc
        // A path whose source and destination are the same point produces no child.
        if (srcloc.pointId == dstloc.pointId) {
            return
        }
        // Driving cost is the point-to-point distance, while waiting and rotating add fixed
        // amounts (0.3 and 1.875).
        val gval = parent.gval + PointHelper.getPoint2PointDistance(srcloc, dstloc)

        // 计算移动过程中的占用空间
        val spacelist = compute_moving_spaces(spacemanager, srcloc, dstloc, curr.dir)

        val srctime = parent.timestep
        var breakpoint = false
        if (isconstrained(
                spacelist,
                srctime,
                constrainttable,
                obstacles,
                srcloc,
                dstloc
            )
        ) {
            return
        }

        // 路线
        val list = curr.srcpathlist.toMutableList()
        list += path

        val get = heuristicstable[dstloc.pointId]
        val node = parent
        val space = spacelist.lastOrNull()
        // 到达时间为最后一个占用空间的时间向上取整
        val ceil = ceil(srctime + (space?.time ?: 0.0))
        val d = parent.depth + 1
        val childnode =
            RealAStarNode(
                agent = agent,
                flag = flag,
                loc = dstloc,
                srcpathlist = list,
                dir = chasdir,
                gval = gval,
                hval = get,
                parent = node,
                timestep = ceil,
                timefrom = srctime,
                refspacelist = spacelist,
                depth = d
            )
        RealSTAstarV2.astarAppendchildnode(
            closedlist,
            context,
            openlist,
            childnode
        )
    }


    /**
     * Returns the plan when curr is an accepted goal, so goal nodes are never expanded. Otherwise
     * it pushes all valid children and returns null.
     */
    private fun astarVisitnode(
        goalloc: PointModel,
        earliest_goal_timestep: Int,
        allowwaiting: Boolean,
        spacemanager: ISpaceManager,
        constrainttable: ConstraintTableV2,
        obstacles: List<Obstacle>,
        agent: Int,
        disabledrotates:Set<Long>,
        disabledpaths:Set<Long>,
        closedlist: RealNodeMap,
        context: AStarResult,
        openlist: PriorityQueue<RealAStarNode>,
        heuristicstable: HeuristicsTable,
        curr: RealAStarNode
    ): MovingPlan? {
        val t = Helpers.nanos()
        if (curr.loc.pointId == goalloc.pointId
            && curr.timestep.hundredmillis() >= earliest_goal_timestep
        ) {
            return get_path(
                curr
            )
        }

        // WAITING CHASSIS
        if (allowwaiting) {
            // Waiting keeps the same point and heading for 2 s. It is checked without srcloc, so
            // any active obstacle overlapping the wait space blocks it.
            val waitspace = compute_waiting_timespaces(spacemanager, curr.loc, curr.dir)
            if (!isconstrained(
                    waitspace,
                    curr.timestep,
                    constrainttable,
                    obstacles
                )
            ) {
                val childnode = RealAStarNode(
                    agent = agent,
                    flag = MovingFlag.WAIT,
                    loc = curr.loc,
                    srcpathlist = curr.srcpathlist,
                    dir = curr.dir,
                    gval = curr.gval + 0.3, // 等待成本0.3
                    hval = curr.hval,
                    parent = curr,
                    timestep = curr.timestep + 2,
                    timefrom = curr.timestep,
                    refspacelist = waitspace,
                    depth = curr.depth + 1
                )
                RealSTAstarV2.astarAppendchildnode(
                    closedlist,
                    context,
                    openlist,
                    childnode
                )
            }
        }

        // ROTA,如果该点可旋转，则扩展旋转规划
        if (curr.loc.rotateFlag && !disabledrotates.contains(curr.loc.pointId)) {
            // Produces one rotation child for each enabled leaving path that allows some
            // direction. The new heading is the path angle when forward is allowed; otherwise it
            // is the reversed angle normalised to -180..180, so forward wins when both are
            // allowed. Each rotation takes 5 s.
            for (leavingpath in curr.loc.leavingPathList) {
                if (disabledpaths.contains(leavingpath.longkey)) {
                    continue
                }
                var aftercontext_dir = 0.0
                when (true) {
                    leavingpath.forwardFlag -> aftercontext_dir = leavingpath.angle()
                    leavingpath.backwardFlag -> aftercontext_dir =
                        PointHelper.normalize_degree_m180to180(leavingpath.angle() + 180)
                    else -> continue
                }

                val t = Helpers.nanos()
                // 计算原地旋转的占用空间
                val rotatespace: List<TimedSpace> = compute_rotate_spaces(spacemanager, curr.loc)
                // The rotation spaces are the same for every leaving path at this point, so this
                // check repeats per path with the same result.
                if (isconstrained(
                        rotatespace,
                        curr.timestep,
                        constrainttable,
                        obstacles,
                        PointModel.gEmptyPoint
                    )
                ) {
                    continue
                }

                val childnode = RealAStarNode(
                    agent = agent,
                    flag = MovingFlag.ROTA,
                    loc = curr.loc,
                    srcpathlist = curr.srcpathlist,
                    dir = aftercontext_dir,
                    gval = curr.gval + 1.875, // 旋转成本1.875
                    hval = curr.hval,
                    parent = curr,
                    timestep = curr.timestep + 5,
                    timefrom = curr.timestep,
                    refspacelist = rotatespace,
                    depth = curr.depth + 1
                )
                RealSTAstarV2.astarAppendchildnode(
                    closedlist,
                    context,
                    openlist,
                    childnode
                )
            }
        }
        val t2 = Helpers.nanos()

        // FORWARD/BACK CHASSIS
        //考虑当前点所有离开的路径
        val pathlist = curr.loc.leavingPathList
        // Each path can yield up to two children, forward and backward, both tested against the
        // current heading. A path that does not match the current heading yields nothing here and
        // is reachable only after a rotation child realigns the heading.
        for (path in pathlist) {
            if (verbose) {
                println(
                    "path=src:${path.src.pointId} dst:${path.dst.pointId} angle:${path.angle()
                        .format(1)} fwd:${RealSTAstarV2.forwardable(
                        path,
                        curr.dir
                    )} bwd:${RealSTAstarV2.backwardable(
                        path,
                        curr.dir
                    )}"
                )
            }
            if(disabledpaths.contains(path.longkey)){
                continue
            }
            if (RealSTAstarV2.forwardable(
                    path,
                    curr.dir
                )
            ) {
                // The expansion runs inside CostLogger.log under a separate tag for forward and
                // backward moves.
                CostLogger.log(CostTags.astar_forward) {
                    astarMoveto(
                        spacemanager,
                        constrainttable,
                        obstacles,
                        heuristicstable,
                        agent,
                        closedlist,
                        context,
                        openlist,
                        MovingFlag.FORD,
                        path,
                        curr
                    )
                }

            }
            if (RealSTAstarV2.backwardable(
                    path,
                    curr.dir
                )
            ) {
                CostLogger.log(CostTags.astar_backward) {
                    astarMoveto(
                        spacemanager,
                        constrainttable,
                        obstacles,
                        heuristicstable,
                        agent,
                        closedlist,
                        context,
                        openlist,
                        MovingFlag.BACK,
                        path,
                        curr
                    )
                }
            }
        }
        // Null tells astar to keep popping nodes.
        return null
    }

}
