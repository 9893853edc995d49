/*
 * Directed edge between two node ids, carrying its length weight, angle and direction flags.
 */
package com.galsatec.agvserver.server.rcs.astar

interface IPath {

    val from: Long
    val to: Long
    val lengthWeight: Double
    val angle: Double
    val forwardFlag: Boolean
    val backwardFlag: Boolean


}
