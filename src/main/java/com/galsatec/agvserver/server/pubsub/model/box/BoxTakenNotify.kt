/*
 * Notification that a robot took a box from a cell, with the robot ID and nullable cell, box and
 * server details. It extends TOJsonBase, and BoxTakenNotifyResult derives from it.
 */
package com.galsatec.agvserver.server.pubsub.model.box

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

open class BoxTakenNotify : TOJsonBase() {
    // 机器人ID
    var robotid: Long = 0

    // 位置信息
    var cell: CellInfo? = null

    // 货箱信息
    var box: BoxInfo? = null

    // server信息
    var server: ServerInfo? = null

    /**
     * BoxTakenNotifyResult wraps this string through super.toString(), so its output follows any
     * change here.
     */
    override fun toString(): String {
        return "BoxTakenNotify(robotid=$robotid, cell=$cell, box=$box, server=$server)"
    }

}
