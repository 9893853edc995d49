/*
 * Immutable four-coordinate box; nothing checks that x0 ≤ x1 or y0 ≤ y1.
 */
package com.galsatec.agvserver.server.outerplanner

data class PointXYBox(val x0: Double, val y0: Double, val x1: Double, val y1: Double)
