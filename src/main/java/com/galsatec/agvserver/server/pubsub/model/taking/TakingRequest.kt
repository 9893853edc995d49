/*
 * Material request from a robot at a cell, carrying the same cell, box and server snapshots as the
 * done notify. It is open so its result type can reuse these fields, and tojson comes from
 * TOJsonBase.
 */
package com.galsatec.agvserver.server.pubsub.model.taking

import com.galsatec.agvserver.server.pubsub.model.share.BoxInfo
import com.galsatec.agvserver.server.pubsub.model.share.CellInfo
import com.galsatec.agvserver.server.pubsub.model.share.ServerInfo
import com.galsatec.agvserver.server.pubsub.model.share.TOJsonBase

/**
 * 库位请料
 */
open class TakingRequest : TOJsonBase() {
    var robotid: Long = 0;// robot id
    var cell: CellInfo?=null;// 库位
    var box: BoxInfo?=null;// 箱信息
    var server: ServerInfo?=null;// 服务器信息

    override fun toString(): String {
        return "TakingRequest(robotid=$robotid, cell=$cell, box=$box, server=$server)"
    }

}
