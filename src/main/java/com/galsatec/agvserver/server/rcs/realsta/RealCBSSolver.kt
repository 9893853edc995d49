/*
 * Plans collision-free moving plans for several agents in continuous space with conflict-based
 * search. solve plans each agent alone to build a root node, then repeatedly takes a batch of
 * nodes from a priority queue and returns the paths of a collision-free node from that batch.
 * Nodes that still collide go to visitcbsnode, which splits the first collision into two
 * single-agent constraints, replans that agent and passes surviving children to newnodehandler to
 * be pushed. When threadcount is above 1, expansions run on threadpool, coordinated by the
 * AtomicLong count of pending nodes, the shared context.done flag and locks on heap and
 * closednodelist.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.spaces.ISpaceManager
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension
import java.util.PriorityQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

// CBS 解决方案，连续空间的多机器人协作方案
object RealCBSSolver : IRealMAPFSolver {
    /**
     * Object-wide counters, reset at the start of each solve call.
     */
    private var numofgenerated = 0
    private var numofexpanded = 0
    var verbose = false
    var threadpool : ExecutorService? = null
    var threadcount = 1
        set(value) { if(field == value) return ; field = value ; threadpool?.shutdown() ; threadpool = Executors.newFixedThreadPool(value)}

    // 碰撞检查，分别求调度计划的每一个时间片与其他调度计划中每一个时间片的碰撞情况，如果有碰撞直接返回给上层
    fun detect_collision(path1 : MovingPlan, path2 : MovingPlan): IRealCollision? {
        // Elapsed time is logged under cbs_collision1 when a collision is found and cbs_collision2
        // when none is.
        val tbegin = Helpers.nanos()
        // 如果机器人 1 号或者 2 号的调度计划为空，则毫无疑问不会发生碰撞
        if(path1.nodelist.isEmpty() || path2.nodelist.isEmpty()) return null
        // 依次检查 1 号路径的每一个时间点 与 2 号路径的每一个时间点是否存在碰撞
        // 注意这里的碰撞不是直接比较位置，必须考虑到他们的时空运动状态
        for(n1 in path1.nodelist) {
            val spaces1 = n1.refspacelist
            for(n2 in path2.nodelist) {
                val spaces2 = n2.refspacelist
                // intersects 同时考虑 2 个移动体在时间维度的碰撞
                val collision = TimedSpace.intersects(n1.timefrom, spaces1, n2.timefrom, spaces2)
                // Every node of path1 is checked against every node of path2, and the first
                // collision found is returned with the two nodes' agents written into it.
                if(collision != null) {
                    collision.agent1 = n1.agent
                    collision.agent2 = n2.agent
                    CostLogger.inc(CostTags.cbs_collision1, Helpers.nanos() - tbegin)
                    return collision
                }
            }
        }
        CostLogger.inc(CostTags.cbs_collision2, Helpers.nanos() - tbegin)
        return null
    }

    // 全局碰撞检查 ， 返回检查出来的碰撞信息
    fun detect_collisions(paths: List<MovingPlan>) : List<IRealCollision> {
        // 此方法检查 A1 .. A2 ... A3 的每一条路径，他们是否存在碰撞
        // 如果存在碰撞，则直接返回，这里算法是记录每一轮最先检测到的碰撞
        val collisions = ArrayList<IRealCollision>()
        // Pairs are tried in index order, e.g. for three paths (0,1), (0,2), (1,2); fewer than two
        // paths gives an empty range and an empty list.
        for(a1 in 0 until paths.size - 1) {
            for(a2 in a1 + 1 until paths.size) {
                val path1 = paths[a1]
                val path2 = paths[a2]
                val collision = detect_collision(path1, path2)
                if(collision != null) {
                    collisions.add(collision)
                    // At most one collision is ever returned, the first pair found.
                    return collisions
                }
            }
        }
        return collisions
    }

    // 碰撞分割，只需要简单的交换本来碰撞的条件集合，为每一个条目生成约束条件
    fun standard_splitting(collision: IRealCollision): List<IRealConstraint> {
        // The agent2 constraint comes first, so it becomes child index 0 in visitcbsnode.
        return listOf(
            TimedSpaceConstraint(collision.agent2 , collision.space2 , collision.timestep, false),
            TimedSpaceConstraint(collision.agent1 , collision.space1 , collision.timestep, false),
        )
    }

    fun nodeid() : Int {
        // Returns the value before incrementing, so the first call after solve resets it returns
        // 0.
        return numofgenerated ++
    }

    // 新节点加入堆中的时候，需要注意如果多线程操作，需要用互斥锁
    fun pushnode(heap : PriorityQueue<RealCBSNode>, node: RealCBSNode) {
        // Callers take the heap lock around this, except for the root push, which happens before
        // any worker runs.
        heap.add(node)
        MemoryLogger.set(MemTags.CBSHeap, heap.size)
        if(verbose) println("cbs push ${node.id}")
    }

    // 出堆的时候，也一定注意需要互斥锁
    fun popnode(heap : PriorityQueue<RealCBSNode>): RealCBSNode? {
        val node = heap.poll() ?: return null
        // Counts an expansion only when a node was actually polled.
        numofexpanded ++
        return node
    }

    // CBS 算法产生调度计划方案
    override fun solve(scene: SceneModel, starts: List<PointModel>, startdirs: List<Double>, goals: List<PointModel>): List<MovingPlan> {
        numofgenerated = 0
        numofexpanded = 0
        val numofagents = starts.size
        val heap = PriorityQueue<RealCBSNode>()
        val context = CBSContext(false)

        // 构造启发式表格，启发式表格的目的是为了加速路径搜索的时候，知道离终点有多远
        // 并用这个多远当作优化的一个方向，或者说有一个对未来的期望
        val heuristics = ArrayList<HeuristicsTable>()
        // Tables are indexed like goals, so heuristics[i] belongs to agent i.
        goals.forEach { heuristics.add(HeuristicsTable.compute(scene, it)) }

        // 空间管理器，提供地图空间的占用信息
        val spacemanager = Spaces.getSpaceManagerV1(scene)

        // 连续环境下，树根不带有任何约束条件，因为其实都没有产生任何冲突
        val root = RealCBSNode("0",null, 0.0, null, ArrayList(), emptyList())
        // An agent with no path is left out of root.paths, and the solve then returns no plan.
        repeat(numofagents) {
            // 寻路失败只打印异常，继续处理下一个 agent
            try {
                // The root search passes no constraints.
                val path = RealSTAstarV1.astar(context, it, spacemanager, starts[it], startdirs[it], goals[it], heuristics[it], listOf())
                    ?: throw RuntimeException("none path for agent $it to ${goals[it]}")
                root.paths.add(path)
            } catch (e:Throwable) {
                e.printStackTrace()
            }
        }

        // A single agent without a path makes the whole solve return an empty list.
        if(root.paths.size < numofagents) return emptyList()

        // 计算总代价用于最小堆
        root.cost = RealSTAstarV1.get_sum_of_cost(root.paths)

        // 继续检测是否存在碰撞情况
        root.collisions = detect_collisions(root.paths)

        pushnode(heap, root)

        // 检查过的规划单元一定要打标
        val closednodelist = linkedSetOf<String>()

        // 等待处理的节点数
        val counter = AtomicLong(heap.size.toLong())

        val minnodelist = ArrayList<RealCBSNode>()
        while(counter.get() > 0L) {
            minnodelist.clear()
            // Takes up to threadcount nodes per round.
            for(i in 0 until threadcount) {
                if(heap.isEmpty()) break
                synchronized(heap) {
                    val minnode = popnode(heap)
                    if(minnode != null) minnodelist.add(minnode)
                }
            }
            // 在最小堆上取出最小代价 CBS 节点，若是可行方案则结束输出
            val possiblenode = minnodelist.filter { it.collisions.isEmpty() }.minByOrNull { it.cost }
            if(possiblenode != null) {
                synchronized(heap) {
                    // Setting done makes workers skip further visits and stops newnodehandler from
                    // pushing.
                    context.done = true
                    heap.clear()
                }
                return possiblenode.paths
            }
            val n = counter.get()
            if(n%100L==0L) {
                println("nodes=$n")
            }
            // With the heap empty but workers still running, the loop waits 10 ms and polls again.
            if(minnodelist.isEmpty()) { Thread.sleep(10) ; continue }
            for(node in minnodelist) {
                if(context.done) break
                val currentnode = node
                if(threadcount > 1) threadpool?.submit {
                    try {
                        visitcbsnode(context, spacemanager, starts, startdirs, goals, heuristics, closednodelist, currentnode) { newnode -> newnodehandler(counter, heap, context, newnode) }
                    } finally {
                        // Decrementing in finally keeps the count falling even if a visit throws,
                        // so the loop can end.
                        counter.decrementAndGet()
                    }
                } else {
                    visitcbsnode(context, spacemanager, starts, startdirs, goals, heuristics, closednodelist, currentnode) { newnode -> newnodehandler(counter, heap, context, newnode) }
                    // Decremented only after the visit, whose children have already been counted,
                    // so the count cannot reach zero while work remains.
                    counter.decrementAndGet()
                }
            }
        }
        // 若最小堆的子堆都没规划成功或者没有子节点，则规划失败
        return emptyList()
    }

    private fun visitcbsnode(
        context: CBSContext,
        spacemanager: ISpaceManager,
        starts: List<PointModel>,
        startdirs: List<Double>,
        goals: List<PointModel>,
        heuristics: List<HeuristicsTable>,
        closednodelist: MutableSet<String>,
        cbsnode: RealCBSNode,
        newnodehandler: (RealCBSNode) -> Unit,
    ) {
        // 根据冲突检查数组的第一位来判断在这个最小堆树结点上该如何划分子结点
        val collision = cbsnode.collisions.first()

        val k = "collision=" + collision.string() + " cost=" + DoubleExtension.format(cbsnode.cost, 3)

        if(verbose) { println("\r\n\r\n"); println("visit ${cbsnode.keystring()}") }

        // 基于冲突生成分割约束
        val constraints = standard_splitting(collision)

        // 子节点的编号
        var inode = 0
        for(constraint in constraints) {
            // The child id is the parent id plus the child index, e.g. root "0" gives "00" and
            // "01".
            val newnode = RealCBSNode(cbsnode.id + inode, cbsnode, 0.0, constraint, ArrayList(), ArrayList())
            inode ++
            newnode.paths.addAll(cbsnode.paths)

            // 在新的约束条件下寻找新路径
            val agent = constraint.agent
            var newpathfound = false
            CostLogger.log(CostTags.cbs_astar) {
                val newpath = RealSTAstarV1.astar(
                    context,
                    agent,
                    spacemanager,
                    starts[agent],
                    startdirs[agent],
                    goals[agent],
                    heuristics[agent],
                    newnode.constraints(),
                    newnode.obstacles()
                )
                // 若是新的方案是可以接受的，则更新路径
                if(newpath != null) {
                    // Only the constrained agent's path changes; the others stay as in the parent.
                    newnode.paths[agent] = newpath
                    // 更新代价并重新检测碰撞
                    newnode.cost = RealSTAstarV1.get_sum_of_cost(newnode.paths)
                    newnode.collisions = detect_collisions(newnode.paths)
                    // 已访问过的节点不再扩展
                    val newkey = newnode.keystring()
                    // A key already in the set makes add return false, so a duplicate child is
                    // discarded.
                    if (synchronized(closednodelist) { closednodelist.add(newkey) }) newpathfound = true
                }
            }
            // 只有找到新路径的节点才交给处理函数
            if(newpathfound) newnodehandler(newnode)
            else { if(verbose) println("none path: a=$agent node=${newnode.keystring()}") }
        }
    }

    private fun newnodehandler(counter: AtomicLong, heap: PriorityQueue<RealCBSNode>, context: CBSContext, newnode: RealCBSNode) {
        // 先增加待处理计数
        counter.incrementAndGet()
        synchronized(heap) { if(!context.done) pushnode(heap, newnode) else heap.clear() }
    }
}
