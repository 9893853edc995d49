/*
 * Notification that a robot released a box at a cell, holding the robot ID and nullable cell, box
 * and server details. Unlike the other box messages it does not extend TOJsonBase, so it supplies
 * its own toJson through GsonLib. BoxReleasedNotifyResult extends it with outcome fields.
 */
package com.galsatec.agvserver.server.pubsub.model.box

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.common.json.GsonLib

open class BoxReleasedNotify {
    // 机器人ID
    var robotid: Long = 0
    // 位置信息
    var cell: CellInfo? = null
    // 货箱信息
    var box: BoxInfo? = null
    // server信息
    var server: ServerInfo? = null

    fun toJson(): String {
        return GsonLib.toJson(this)
    }

    /**
     * The subclass override rewrites the full field list instead of calling this, so a field added
     * here must also be added there.
     */
    override fun toString(): String {
        return "BoxReleasedNotify(robotid=$robotid, cell=$cell, box=$box, server=$server)"
    }

}
