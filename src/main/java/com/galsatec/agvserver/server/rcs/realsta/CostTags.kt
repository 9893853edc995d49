/*
 * Names the timed sections whose costs CostLogger accumulates. Each constant's ordinal indexes
 * CostLogger's entry array, and the printout is sorted by name, not by declaration order.
 */
package com.galsatec.agvserver.server.rcs.realsta

enum class CostTags {
    astar_init,
    shapes_init,
    cbs_astar,
    astar_backward,
    astar_constrain_0,
    astar_constrain_1,
    astar_constrain_2,
    astar_forward,
    astar_move1,
    astar_move21,
    astar_move22,
    astar_move23,
    astar_move3,
    astar_rotate1,
    astar_rotate2,
    astar_rotate3,
    astar_wait1,
    astar_wait21,
    astar_wait22,
    astar_wait3,
    cbs_solve,
    sta_solve,
    sta_astar,
    cbs_collision1,
    cbs_collision2,
    astar_build_constraint_table,
    astar_compute_heuristics,
    astar_forward_and_backward,
    astar_visitnode,
    astar_pushnode,
    astar_appendchild1,
    astar_appendchild2,
    astar_appendchild3,
    astar_main1,
    astar_main2,
    astar_main3,
    astar_main4
}
