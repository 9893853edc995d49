/*
 * Tags naming the CBS heap, the A* open and closed lists and the constraint table.
 */
package com.galsatec.agvserver.server.rcs.realsta

enum class MemTags {
    CBSHeap,
    AStarOpenList,
    AStarClosedList,
    AStarConstraintTable
}
