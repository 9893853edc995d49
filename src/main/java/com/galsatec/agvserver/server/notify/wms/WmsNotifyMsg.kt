/*
 * Carries an IoType, location and container code, serialized through JsonLib.
 */
package com.galsatec.agvserver.server.notify.wms

import com.galsatec.common.json.JsonLib

data class WmsNotifyMsg(
    val IoType:String,
    val LocationCode:String,
    val ContainerCode:String
) {

    fun toJson() = JsonLib.toJson(this)
}
