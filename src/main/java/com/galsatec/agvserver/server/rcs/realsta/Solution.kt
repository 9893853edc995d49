/*
 * Data class wrapping a list of moving plans, with value equality.
 */
package com.galsatec.agvserver.server.rcs.realsta

data class Solution(val plans: List<MovingPlan>) {
}
