/*
 * Keeps one lock manager per scene id, creating it on the first request and returning it on later
 * ones.
 */
package com.galsatec.agvserver.server.rcs.service.locking

import java.util.concurrent.ConcurrentHashMap

object LockingService{
    private val items = ConcurrentHashMap<Long,ILockingManager>()
    fun of(sceneId:Long):ILockingManager{
        // The lookup and insert run as one synchronized step so two callers cannot each create a
        // manager for the same new scene.
        synchronized(items){
            var item = items[sceneId]
            if(item == null) {
                item = LockingManager(sceneId)
                items[sceneId] = item
            }
            return item
        }
    }
}
