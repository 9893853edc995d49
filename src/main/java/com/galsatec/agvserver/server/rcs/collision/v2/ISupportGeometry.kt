/*
 * Exposes a shape's JTS Geometry for JtsShape's intersection and coverage tests.
 */
package com.galsatec.agvserver.server.rcs.collision.v2

import com.vividsolutions.jts.geom.Geometry

interface ISupportGeometry {
    fun geometry(): Geometry
}
