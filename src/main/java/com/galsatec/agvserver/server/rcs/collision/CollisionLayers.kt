/*
 * Each value gets its own locking zone in BaseCollisionManager.
 */
package com.galsatec.agvserver.server.rcs.collision

enum class CollisionLayers(val no: Int) {
    DefaultLayer(0),
    EscapeLayer(1),
    ObstacleLayer(2),
}
