/*
 * Notification of a box's status reported by a robot, carrying robot, box, cell and server details
 * plus a status string that starts as "UNKNOWN" rather than null. It extends TOJsonBase, and
 * BoxStatusNotifyResult adds outcome fields on top.
 */
package com.galsatec.agvserver.server.pubsub.model.box

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

open class BoxStatusNotify : TOJsonBase() {

    // 机器人ID
    var robotid: Long = 0
    // 货箱信息
    var box: BoxInfo? = null
    // 位置信息
    var cell: CellInfo? = null
    // server信息
    var server: ServerInfo? = null
    // 货箱状态
    var status: String? = "UNKNOWN"

    /**
     * BoxStatusNotifyResult embeds this text through super.toString(), so edits here change the
     * result's string too.
     */
    override fun toString(): String {
        return "BoxStatusNotify(robotid=$robotid, box=$box, server=$server, status=$status)"
    }

}
