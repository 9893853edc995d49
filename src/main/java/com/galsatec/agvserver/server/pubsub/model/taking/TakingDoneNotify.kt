/*
 * Done-signal message for a robot at a storage cell, bundling the cell, box and server snapshots.
 * It is open so the result type can extend it, and it gets tojson from TOJsonBase.
 */
package com.galsatec.agvserver.server.pubsub.model.taking

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

/**
 * 完成信号下发
 */
open class TakingDoneNotify : TOJsonBase() {
    var robotid: Long = 0 //robot id
    var cell: CellInfo?=null;
    var box: BoxInfo?=null;
    var server: ServerInfo?= null;

    override fun toString(): String {
        return "TakingDoneNotify(robotid=$robotid, cell=$cell, box=$box, server=$server)"
    }


}
