/*
 * Pairs a collision shape with a flag marking it optional, which defaults to false.
 */
package com.galsatec.agvserver.server.rcs.collision

data class OptionalLockingShape(val shape: IShape, val optional: Boolean = false) {
}
