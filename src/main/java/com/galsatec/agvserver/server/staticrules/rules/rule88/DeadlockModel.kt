/*
 * Finds blocking cycles among robots. Each robot's blockers become directed edges, and a
 * depth-first search from each robot reports the first cycle it reaches. Cycles are stored sorted,
 * so the same loop found from different start robots collapses into one set entry.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule88

import kotlin.jvm.JvmStatic

data class DeadlockModel(
    val robotid: Long,  // current robot
    val blockers: List<Long> = listOf()   // robots blocking the current robot
) {
    companion object {
        /**
         * With the sample in main, the search from 757 walks 757, 759, 758, 761 and returns to
         * 757, giving [757, 758, 759, 761]; the search from 760 reaches the same loop, so the
         * result holds one list.
         */
        fun hasDeadlockLoop(items: List<DeadlockModel>): Set<List<Long>> {
            val graph = mutableMapOf<Long, List<Long>>()
            for (item in items) {
                graph[item.robotid] = item.blockers
            }

            val cycleset = mutableSetOf<List<Long>>()
            for (item in items) {
                // Robots already inside a found cycle are skipped, but a robot that only leads
                // into one is still searched.
                if (cycleset.any { it.contains(item.robotid) })
                    continue
                // Perform DFS to detect cycles
                val ctx = DFSContext(graph = graph)
                if (listOf(0, null).contains(ctx.visitState[item.robotid])) {
                    if (dfs(ctx, item.robotid)) {
                        cycleset.add(ctx.cycle.sorted())
                    }
                }
            }

            return cycleset
        }

        fun dfs(ctx: DFSContext, node: Long): Boolean {
            val graph = ctx.graph
            val visitState = ctx.visitState
            val path = ctx.path
            val cycle = ctx.cycle
            if (visitState[node] == 1) { // visiting
                // Found a cycle
                val cycleStart = path.indexOf(node)
                for (i in cycleStart..<path.size) {
                    cycle.add(path[i])
                }
                return true
            }

            if (visitState[node] == 2) { // visited
                return false
            }

            visitState[node] = 1
            path.add(node)

            for (neighbor in graph[node] ?: listOf()) {
                if (dfs(ctx, neighbor)) {
                    return true
                }
            }

            visitState[node] = 2
            path.removeAt(path.size - 1)
            return false
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val items = listOf(
                DeadlockModel(757L, listOf(759)),
                DeadlockModel(758L, listOf(761)),
                DeadlockModel(759L, listOf(758)),

                DeadlockModel(760L, listOf(757, 761)),
                DeadlockModel(761L, listOf(757)),
            )

            val hasDeadlock = hasDeadlockLoop(items)
            println("Has deadlock: $hasDeadlock")
        }
    }
}
