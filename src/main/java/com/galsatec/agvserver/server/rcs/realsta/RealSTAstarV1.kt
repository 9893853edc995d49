/*
 * Plans one agent's route through space and time with A*. Each node is a pose (point, heading,
 * time). Children come from waiting, rotating in place, or driving forward or backward along a
 * point's leaving paths. astar builds a constraint table, borrows a pooled priority queue and node
 * map, and hands the cheapest node to visitnode; visitnode expands it through moveto and
 * appendchildnode until it finds a goal node no earlier than the last constraint. A motion is
 * rejected when any of its timed footprints hits a constraint shape at the same tenth of a second,
 * or an active obstacle of another agent. Most steps add elapsed nanoseconds to CostLogger
 * counters.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.agvserver.server.rcs.collision.v1.SimpleShapeFactory
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.CostTags.*
import com.galsatec.agvserver.server.rcs.realsta.NodePools.heappool
import com.galsatec.agvserver.server.rcs.realsta.NodePools.mappool
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceManager
import com.galsatec.common.Helpers.nanos
import com.galsatec.common.strings.DoubleExtension.format
import java.util.PriorityQueue
import kotlin.math.ceil
import kotlin.math.roundToInt

object RealSTAstarV1 {

    /**
     * Shared table from create_position_prediction_table, built with a top speed of 1.2 and an
     * acceleration of 0.3 instead of that method's defaults.
     */
    val DISPLACEMENTTABLE: Map<Int, Map<Int, Double>> = create_position_prediction_table(1.2, 0.3)

    /**
     * Search horizon in seconds: pushnode drops any node whose timestep reaches this value.
     * Because it is a var on an object, changing it affects every later search.
     */
    var MAXALLOWSECONDS = 600.0

    /**
     * When true, pushes, polls and per-path checks are printed to standard output.
     */
    var verbose = false

    /**
     * Adds up the timestep of each plan's last node, which is its arrival time; a plan with no
     * nodes adds 0.
     */
    fun get_sum_of_cost(pathlist: List<MovingPlan>): Double {
        var totalcost = 0.0
        for (path in pathlist) {
            totalcost += path.nodelist.lastOrNull()?.timestep ?: 0.0
        }
        return totalcost
    }

    fun compute_heuristics(scene: SceneModel, goal: PointModel): HeuristicsTable {
        return HeuristicsTable.compute(scene, goal)
    }

    /**
     * Keeps this agent's own negative constraints and other agents' positive constraints, since a
     * space reserved for another agent is forbidden to this one. Each shape is added at its
     * constraint timestep with a zero offset.
     */
    fun build_constraint_table(constraintlist: Iterable<IRealConstraint>, agent: Int): ConstraintTableV1 {
        val t1 = nanos()
        val table = ConstraintTableV1()
        constraintlist
            .filter { (it.agent == agent && it.positive == false) || (it.agent != agent && it.positive) }
            .forEach { table.add(it.timestep, 0.0, it.space.shape) }
        CostLogger.inc(astar_build_constraint_table, nanos() - t1)
        return table
    }

    /**
     * Follows parent links from the goal back to the root, then reverses them so the plan runs
     * from start to goal. Because moveto can link a child to an earlier ancestor, nodes inside a
     * merged straight run are absent here.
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

    // distance (in 0.1 m) -> elapsed time (in 0.1 s) -> predicted position in meters
    fun create_position_prediction_table(
        vmax: Double = 1.5,
        vacc: Double = 0.4
    ): Map<Int, Map<Int, Double>> {
        // Outer keys are distances in tenths of a metre up to 30 m (0.1 m -> 1, 2.5 m -> 25). Each
        // inner map samples the position from Movement every 0.1 s. It starts with 0 -> 0.0 and
        // ends at the key of the first step at or past the total travel time, which maps to the
        // full distance.
        val MAXMETERS = 30.0
        val deltameter = 0.1
        val deltaseconds = 0.1
        var totalmeters = 0.0

        val rangemap = mutableMapOf<Int, Map<Int, Double>>()
        while (true) {
            totalmeters += deltameter
            if (totalmeters > MAXMETERS) break
            val timemap = mutableMapOf<Int, Double>()
            rangemap[(totalmeters * 10).roundToInt()] = timemap
            val totalseconds = Movement.getTotalSeconds(totalmeters, vmax, vacc)
            var t = 0.0
            timemap[0] = 0.0
            while (true) {
                t += deltaseconds
                val hundredmillis = (t * 10).roundToInt()
                // The key is computed before this check, but it is stored only while the step is
                // still inside the motion; the final step is written after the loop.
                if (t >= totalseconds) break
                val meters = Movement.getPredictedPosition(totalmeters, vmax, vacc, 0.0, t)
                timemap[hundredmillis] = meters
            }
            timemap[t.hundredmillis()] = totalmeters
        }
        return rangemap
    }

    /**
     * Converts seconds to whole tenths, rounding to nearest: 2.34 -> 23, 2.36 -> 24. Constraint
     * lookups use this key unit.
     */
    fun Double.hundredmillis() = (this * 10).roundToInt()
    /**
     * Plain-function form of the extension, given its own JVM name so the two signatures do not
     * clash.
     */
    @JvmName("hundredmillisOf")
    fun hundredmillis(x: Double) = x.hundredmillis()
    /**
     * Rounds to one decimal place and keeps a Double: 2.34 -> 2.3.
     */
    fun Double.format01() = (this * 10).roundToInt() / 10.0

    /**
     * Rotation footprints depend only on the point, not on the heading.
     */
    fun compute_rotate_spaces(spacemanager: ISpaceManager, srcloc: PointModel): List<TimedSpace> {
        return spacemanager.getrotatespaces(srcloc.pointId)
    }

    /**
     * Footprints of driving from srcloc to dstloc while holding curdir. Their times are relative
     * to the start of the move, so callers add the start timestep.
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
     * Returns true at the first clashing space. Each space time is made absolute by adding srctime
     * and rounded to tenths, so only constraint shapes stored under exactly that key are tested.
     * Other agents' obstacles count from their timefrom onward with no end, so they block every
     * later overlapping footprint.
     */
    fun isconstrained(
        agent: Int,
        spacelist: Iterable<TimedSpace>,
        srctime: Double,
        constrainttable: ConstraintTableV1,
        obstacles: Iterable<Obstacle>,
        breakpoint: Boolean = false
    ): Boolean {
        val t1 = nanos()
        for (space in spacelist) {
            val hitTable = constrainttable.get((space.time + srctime).hundredmillis())
                ?.any { it.intersects(space.shape) } ?: false
            if (hitTable) {
                CostLogger.inc(astar_constrain_1, nanos() - t1)
                return true
            }
            val hitObstacle = obstacles.any {
                it.agent != agent && (space.time + srctime >= it.timefrom) && space.shape.intersects(it.shape)
            }
            if (hitObstacle) {
                CostLogger.inc(astar_constrain_2, nanos() - t1)
                return true
            }
        }
        CostLogger.inc(astar_constrain_0, nanos() - t1)
        return false
    }

    /**
     * Nodes at or past MAXALLOWSECONDS are silently discarded, so a goal that can only be reached
     * after that horizon yields no plan.
     */
    fun pushnode(openlist: PriorityQueue<RealAStarNode>, node: RealAStarNode) {
        if (node.timestep >= MAXALLOWSECONDS) {
            return// ignore it if too many seconds.
        }
        val t = nanos()
        openlist.add(node)
        CostLogger.inc(astar_pushnode, nanos() - t)
        if (verbose) println("sta push "+node.string())
    }

    /**
     * The queue must be non-empty; astar only calls this inside its isNotEmpty loop.
     */
    fun popnode(openlist: PriorityQueue<RealAStarNode>): RealAStarNode {
        val node = openlist.poll()
        if(verbose) println("sta poll "+node.string())
        return node
    }

    /**
     * True only when n1 sorts strictly before n2 under RealAStarNode.compareTo; a tie does not
     * count as better.
     */
    fun betterthan(n1: RealAStarNode, n2: RealAStarNode): Boolean {
        return n1.compareTo(n2) < 0
    }

    /**
     * Returns the first goal plan found, or null when the open list empties or context.done is
     * set. The goal is accepted only at or after the largest constraint-table key, so the agent
     * cannot settle there and be hit by a later constraint. The root occupies a 1.1 by 1.6 chassis
     * shape at the start pose at time 0, with the INIT flag and zero cost.
     */
    fun astar(
        context: CBSContext,
        agent: Int,
        spacemanager: ISpaceManager,
        startloc: PointModel,
        startdir: Double,
        goalloc: PointModel,
        heuristicstable: HeuristicsTable,
        constraints: Iterable<IRealConstraint>,
        obstacles: List<Obstacle> = listOf()
    ): MovingPlan? {
        val t = nanos()
        val constrainttable = build_constraint_table(constraints, agent)
        // The queue and map come from shared pools and are released after the loop, so neither may
        // be used once astar returns.
        val openlist = heappool.borrow() as PriorityQueue<RealAStarNode>
        val closedlist = mappool.borrow() as RealNodeMap
        // The map receives the smallest point id in the scene before any node is added.
        closedlist.minlocid = spacemanager.scene.pointMap.values.minOf { it.pointId }
        var earliest_goal_timestep = 0
        if (constrainttable.isnotempty()) {
            earliest_goal_timestep = constrainttable.maxkey()
        }
        val root = RealAStarNode(
            agent = agent,
            flag = MovingFlag.INIT,
            loc = startloc,
            srcpathlist = listOf(),
            dir = startdir,
            gval = 0.0,
            hval = heuristicstable.get(startloc.pointId),
            parent = null,
            timestep = 0.0,
            timefrom = 0.0,
            refspacelist = listOf(
                TimedSpace(
                    0.0,
                    SimpleShapeFactory.newchas(1.1, 1.6, startloc.x, startloc.y, startdir)
                )
            ),
            depth = 0.0
        )
        pushnode(openlist, root)
        // The root is recorded first, so a later child with the same time, point and heading must
        // sort before it to be kept.
        closedlist.addnode(root)
        var result: MovingPlan? = null
        CostLogger.inc(astar_main1, nanos() - t)
        var plan: MovingPlan?
        CostLogger.inc(astar_main2, nanos() - t)
        while (openlist.isNotEmpty()) {
            plan = visitnode(
                goalloc, earliest_goal_timestep, spacemanager, agent, constrainttable, obstacles,
                context, closedlist, openlist, heuristicstable, popnode(openlist)
            )
            if (plan != null) {
                result = plan
                break
            }
            // The cancel flag is checked after each expansion; moveto and appendchildnode also
            // stop adding children once it is set.
            if (context.done) {
                break
            }
        }
        CostLogger.inc(astar_main3, nanos() - t)
        heappool.release(openlist)
        mappool.release(closedlist)
        CostLogger.inc(astar_main4, nanos() - t)
        return result
    }

    /**
     * Forward travel needs the path to allow it and its angle to match the heading after both are
     * normalized to 0..360; for example, heading 450 matches a 90-degree path.
     */
    fun forwardable(path: PathModel, dir: Double) =
        path.forwardFlag && PointHelper.angleequals(
            PointHelper.normalize_degree_0to360(path.angle),
            PointHelper.normalize_degree_0to360(dir)
        )

    /**
     * Backward travel needs the path angle to equal the heading plus 180: a vehicle facing 90 can
     * reverse along a path at 270.
     */
    fun backwardable(path: PathModel, dir: Double) =
        path.backwardFlag && PointHelper.angleequals(
            PointHelper.normalize_degree_0to360(path.angle),
            PointHelper.normalize_degree_0to360(dir + 180)
        )

    /**
     * Children are deduplicated by timestep, point id and heading. A child is stored and queued
     * only if no node holds that key or it sorts before the node that does. The replaced node is
     * not taken out of the queue.
     */
    private fun appendchildnode(
        context: CBSContext,
        closedlist: RealNodeMap,
        openlist: PriorityQueue<RealAStarNode>,
        childnode: RealAStarNode
    ) {
        if (context.done) {
            return
        }
        val t = nanos()
        val existingnode = closedlist.getnode(childnode.timestep, childnode.loc.pointId, childnode.dir)
        if (existingnode == null || betterthan(childnode, existingnode)) {
            closedlist.addnode(childnode)
            pushnode(openlist, childnode)
        }
        CostLogger.inc(astar_appendchild3, nanos() - t)
    }

    private fun moveto(
        context: CBSContext,
        spacemanager: ISpaceManager,
        agent: Int,
        constrainttable: ConstraintTableV1,
        obstacles: List<Obstacle>,
        heuristicstable: HeuristicsTable,
        closedlist: RealNodeMap,
        openlist: PriorityQueue<RealAStarNode>,
        flag: MovingFlag,
        path: PathModel,
        curr: RealAStarNode
    ) {
        if (context.done) {
            return
        }
        val t = nanos()
        val dstloc = path.dst
        // Reversing keeps the chassis facing away from the path: path angle 270 driven backward
        // gives heading 90, and the child carries that heading.
        val chasdir = if (flag == MovingFlag.FORD) path.angle else PointHelper.normalize_degree_0to360(path.angle + 180)
        var parent = curr
        var prevnode = parent.parent
        // When curr made the same kind of move, the walk climbs past ancestors with the same
        // heading, so the move becomes one run from where the straight motion began. It stops
        // after taking the first ancestor with a different flag. Example: curr is a FORD node at C
        // whose parent is a rotation to 90 at A; a FORD move to D heading 90 takes A as parent and
        // plans A -> D.
        if (parent.flag == flag) {
            while (prevnode != null && PointHelper.angleequals(chasdir, prevnode.dir)) {
                parent = prevnode
                if (prevnode.flag != flag) {
                    break
                }
                prevnode = parent.parent
            }
        }
        CostLogger.inc(astar_move1, nanos() - t)
        val srcloc = parent.loc
        // If the run starts at the destination itself, no move is made.
        if (srcloc.pointId == dstloc.pointId) {
            return
        }
        // Cost is the straight-line distance from the run's start, added to that start node's cost
        // rather than to curr's.
        val gval = parent.gval + PointHelper.getPoint2PointDistance(srcloc, dstloc)
        CostLogger.inc(astar_move21, nanos() - t)
        // Footprints use curr's heading, and their times count from the run start, so srctime is
        // the ancestor's timestep.
        val spacelist = compute_moving_spaces(spacemanager, srcloc, dstloc, curr.dir)
        CostLogger.inc(astar_move22, nanos() - t)
        val srctime = parent.timestep
        val breakpoint = false
        if (isconstrained(agent, spacelist, srctime, constrainttable, obstacles, breakpoint)) {
            CostLogger.inc(astar_move23, nanos() - t)
            return
        }
        CostLogger.inc(astar_move23, nanos() - t)
        // The path list is copied from curr rather than from the adopted ancestor, so it still
        // lists every path driven, including those in the merged run.
        val srcpathlist = curr.srcpathlist.toMutableList()
        srcpathlist.add(path)
        val hval = heuristicstable.get(dstloc.pointId)
        // Arrival time is the last footprint's time plus srctime, rounded up to whole seconds
        // (srctime 4 and a last space at 6.3 give 11). This needs a non-empty space list, because
        // last() throws otherwise.
        val childnode = RealAStarNode(
            agent,
            flag,
            dstloc,
            srcpathlist,
            chasdir,
            gval,
            hval,
            parent,
            ceil(spacelist.last().time + srctime),
            srctime,
            spacelist,
            curr.depth + 1
        )
        appendchildnode(context, closedlist, openlist, childnode)
        CostLogger.inc(astar_move3, nanos() - t)
    }

    private fun visitnode(
        goalloc: PointModel,
        earliest_goal_timestep: Int,
        spacemanager: ISpaceManager,
        agent: Int,
        constrainttable: ConstraintTableV1,
        obstacles: List<Obstacle>,
        context: CBSContext,
        closedlist: RealNodeMap,
        openlist: PriorityQueue<RealAStarNode>,
        heuristicstable: HeuristicsTable,
        curr: RealAStarNode
    ): MovingPlan? {
        // A node at the goal is accepted only when its timestep in rounded tenths reaches the
        // largest constraint key; an earlier arrival falls through to waiting and further moves.
        val tvisit0 = nanos()
        // if reached the goal position
        if (curr.loc.pointId == goalloc.pointId && curr.timestep.hundredmillis() >= earliest_goal_timestep) {
            CostLogger.inc(astar_visitnode, nanos() - tvisit0)
            return get_path(curr)
        }

        // 原地等待
        val twait1 = nanos()
        // Wait footprints are relative, so isconstrained offsets them by curr's timestep.
        val waitspace = compute_waiting_timespaces(spacemanager, curr.loc, curr.dir)
        CostLogger.inc(astar_wait1, nanos() - twait1)
        if (!isconstrained(agent, waitspace, curr.timestep, constrainttable, obstacles)) {
            CostLogger.inc(astar_wait21, nanos() - twait1)
            // A wait holds the pose for 2 seconds at cost 4 and keeps the heuristic and path list
            // unchanged.
            val childnode = RealAStarNode(
                agent,
                MovingFlag.WAIT,
                curr.loc,
                curr.srcpathlist,
                curr.dir,
                curr.gval + 4,
                curr.hval,
                curr,
                curr.timestep + 2,
                curr.timestep,
                waitspace,
                curr.depth + 1
            )
            CostLogger.inc(astar_wait22, nanos() - twait1)
            appendchildnode(context, closedlist, openlist, childnode)
            CostLogger.inc(astar_wait3, nanos() - twait1)
        }

        // 原地旋转
        if (curr.loc.rotateFlag && curr.flag != MovingFlag.ROTA) {
            // Rotation is tried only at points that allow it, and never straight after another
            // rotation. Each turn of +90, -90 or 180 degrees is kept only if some leaving path can
            // then be driven forward or backward. Example: heading 0 at a point whose only path
            // runs at 90 allows the +90 and -90 turns but not 180.
            for (incdir in listOf(90.0, -90.0, 180.0)) {
                val dstdir = PointHelper.normalize_degree_0to360(curr.dir + incdir)
                if (curr.loc.leavingPathList
                        .any { forwardable(it, dstdir) || backwardable(it, dstdir) }
                ) {
                    val trotate = nanos()
                    // Every accepted turn at this point is checked against the same footprints,
                    // because they depend only on the point.
                    val rotatespace = compute_rotate_spaces(spacemanager, curr.loc)
                    CostLogger.inc(astar_rotate1, nanos() - trotate)
                    if (!isconstrained(agent, rotatespace, curr.timestep, constrainttable, obstacles)) {
                        // A turn takes 5 seconds at cost 1.875 and keeps the point, path list and
                        // heuristic.
                        val childnode = RealAStarNode(
                            agent,
                            MovingFlag.ROTA,
                            curr.loc,
                            curr.srcpathlist,
                            dstdir,
                            curr.gval + 1.875,
                            curr.hval,
                            curr,
                            curr.timestep + 5,
                            curr.timestep,
                            rotatespace,
                            curr.depth + 1
                        )
                        appendchildnode(context, closedlist, openlist, childnode)
                        CostLogger.inc(astar_rotate3, nanos() - trotate)
                    }
                    else{
                        CostLogger.inc(astar_rotate2, nanos() - trotate)
                    }
                }
            }
        }

        val t529 = nanos()
        // Each leaving path is tried forward when it is aligned with the heading and backward when
        // it is opposite.
        for (path in curr.loc.leavingPathList) {
            if (verbose) println("sta path=src:"+path.src.pointId+" dst:"+path.dst.pointId+" angle:"+path.angle().format(1)+" fwd:"+
                    forwardable(path,curr.dir)+" bwd:"+ backwardable(path,curr.dir))
            // if forwardable
            if (forwardable(path, curr.dir)) {
                CostLogger.log(astar_forward) { moveto(context, spacemanager, agent, constrainttable, obstacles, heuristicstable, closedlist, openlist, MovingFlag.FORD, path, curr) }
            }
            // if backwardable
            if (backwardable(path, curr.dir)) {
                CostLogger.log(astar_backward) { moveto(context, spacemanager, agent, constrainttable, obstacles, heuristicstable, closedlist, openlist, MovingFlag.BACK, path, curr) }
            }
        }
        CostLogger.inc(astar_forward_and_backward, nanos() - t529)

        // Returning null tells astar to keep polling the open list.
        CostLogger.inc(astar_visitnode, nanos() - tvisit0)
        return null
    }

}
