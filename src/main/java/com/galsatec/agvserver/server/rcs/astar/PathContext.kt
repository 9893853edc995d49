/*
 * Carries the heading and visited node ids of one partial route; copies come from the shared pool,
 * and EmptyContext is a sentinel recognised by identity.
 */
package com.galsatec.agvserver.server.rcs.astar

class PathContext {
    var angle: Int = 0
    var nodes: MutableList<Long> = mutableListOf()

    fun copy(): PathContext {
        var result = pooling.borrow()
        result.angle = angle
        // The list is cleared first so nodes left in a reused pooled instance do not leak into the
        // copy.
        result.nodes.clear()
        result.nodes.addAll(nodes)
        return result
    }

    fun isEmpty(): Boolean {
        return this === EmptyContext
    }

    fun isNotEmpty(): Boolean {
        return !isEmpty()
    }

    companion object {
        val EmptyContext = PathContext()

        val pooling = Pooling<PathContext> {
            PathContext()
        }
    }
}
