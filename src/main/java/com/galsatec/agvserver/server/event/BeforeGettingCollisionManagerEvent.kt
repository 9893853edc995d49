/*
 * Carries a scene id; a receiver may set manager and mark handled true.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.collision.ICollisionManager

data class BeforeGettingCollisionManagerEvent(
        val sceneId: Long,
        var handled: Boolean = false,
        var manager: ICollisionManager? = null
)
