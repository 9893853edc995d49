/*
 * Bundles the adjacency map, visit states, current path and found cycle that recursive dfs calls
 * share and change.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule88

data class DFSContext(
    val graph: MutableMap<Long, List<Long>> = mutableMapOf(),
    val visitState: MutableMap<Long, Int> = mutableMapOf(), // 0 = unvisited, 1 = visiting, 2 = visited
    val path: MutableList<Long> = mutableListOf(),
    val cycle: MutableList<Long> = mutableListOf()
)
