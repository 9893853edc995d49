/*
 * Shared pools of node maps and node heaps, each cleared on release.
 */
package com.galsatec.agvserver.server.rcs.realsta

import java.util.PriorityQueue

object NodePools {
    val mappool = ObjectPool({RealNodeMap(0L, 50000L)}, {it.clear()})
    val heappool = ObjectPool({
        PriorityQueue<RealAStarNode>(1000){
                a,b-> a.compareTo(b)
        }
    }, {it.clear()})
}
