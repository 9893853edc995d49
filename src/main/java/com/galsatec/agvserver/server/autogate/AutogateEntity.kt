/*
 * Holds one gate row (ids, number, scene and position), and toString prints the coordinates to
 * three decimals for logging.
 */
package com.galsatec.agvserver.server.autogate

import com.galsatec.common.strings.DoubleExtension

class AutogateEntity
{
    var gateid=0L
    var gateno=0
    var sceneid=0L

    var posx=0.0
    var posy=0.0

    override fun toString(): String
    {
        return "AutogateEntity(gateid=$gateid, gateno=$gateno, sceneid=$sceneid, posx=${DoubleExtension.format(posx,3)}, posy=${DoubleExtension.format(posy,3)})"
    }
}
