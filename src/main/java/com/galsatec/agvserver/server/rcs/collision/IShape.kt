/*
 * Collision-check geometry contract, with a shared empty shape that intersects, contains and
 * covers nothing yet validates.
 */
package com.galsatec.agvserver.server.rcs.collision

interface IShape {
    fun intersects(other: IShape): Boolean
    fun contains(x: Double, y: Double): Boolean
    fun covers(other: IShape): Boolean
    fun area(): Double
    fun validate(): Boolean

    /**
     * Identity test: only the shared instance counts, not other zero-area shapes.
     */
    fun isEmpty() = this === empty

    companion object {
        val empty = object : IShape {
            override fun intersects(other: IShape) = false
            override fun contains(x: Double, y: Double) = false
            override fun covers(other: IShape) = false
            override fun area(): Double = 0.0
            override fun validate() = true
        }
    }
}
