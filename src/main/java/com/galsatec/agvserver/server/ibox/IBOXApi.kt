/*
 * Names the IBOX calls; IBOXApiConfig.get maps each one to its path.
 */
package com.galsatec.agvserver.server.ibox

enum class IBOXApi {
    requestDeliver,
    requestDelivers,
    requestStore,
    requestStoreBatch,
    confirmDeliver,
    confirmStore,
    cancelTask,
}
