package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOServerProto
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService

object IOSwapOrderExecutor : Runnable {

    fun isReadyIOTaking(robot: SmartAgv2403, box: IOSwapBox): Boolean {
        val scenemodel = robot.scenemodel()

        val requestlogs = getiorequestlogs(robot)
        // Taking is only possible after the take request and the inside-taking step have both
        // succeeded for this box; otherwise report not ready.
        if (!requestlogs.succeeded(box.boxid(), IOSwapOPFlag.ioswaptaking, IOSwapOPFlag.takinginside)) {
            isReadyIOTakingLog(robot, "false: !requestlogs.succeeded")
            return false
        }

        // A box with no code cannot be matched against the IO server's box status, so it is
        // treated as not ready.
        val boxcode = box.boxcode ?: return false

        val cell = cellof(robot.robotId, scenemodel, box.srccellid, box.srcalias) ?: run {
            isReadyIOTakingLog(robot, "WARNING src cell not found")
            return false
        }

        val ioserver = getioserver(robot.robotId, cell.ioserverid) ?: run {
            isReadyIOTakingLog(robot, "false: !getioserver")
            return false
        }

        val proto = IOServerProto.of(ioserver.proto) ?: run {
            isReadyIOTakingLog(robot, "WARNING proto not found")
            return false
        }

        // When the protocol does not wait for an outbound-ready signal, the robot may take as soon
        // as the request logs succeeded.
        if (!proto.waitOutboundReady) {
            // AMR取放货前，无需等 IOServer 可取货信号
            isReadyIOTakingLog(robot, "true: !proto.waitOutboundReady")
            return true
        }

        // 按 proto.ioReadyByCell 选道：
        //   true（点位库位）→ isReadyTakingCell(srcalias)
        //   false（箱号库位）→ 双重校验 isReadyTakingBox(boxcode) || isReadyTakingBox(boxid)
        val ready = if (!proto.ioReadyByCell) {
            // The by-box lookup accepts either the box code or the box id, so a cell keyed by
            // either one counts as ready.
            IOCellStatusServiceV2.isReadyTakingBox(boxcode) || IOCellStatusServiceV2.isReadyTakingBox(box.boxid())
        } else {
            IOCellStatusServiceV2.isReadyTakingCell(box.srcalias)
        }
        isReadyIOTakingLog(robot, "cell.ready=$ready")
        return ready
    }

    /**
     * 当前是否已调度远端服务器
     * 找不到单元、IOServer 或协议时返回 false：跳过远端服务器
     */
    private fun hasInterServer(robot: SmartAgv2403, cellid: Long, cellalias: String?): Boolean {
        if (!RCSEnv.enableioserver) {
            hasInterServerLog(robot, "return ioserver disabled")
            return false
        }

        // 检查是由哪个 IOServer 进行货物调度
        val scenemodel = robot.scenemodel()
        val cellinfo = cellof(robot.robotId, scenemodel, cellid, cellalias) ?: return false
        // A non-positive IO server id means the cell is not bound to any IO server.
        if (cellinfo.ioserverid <= 0L) {
            return false
        }

        val ioserver = IServerInfoDataService.instance().loadall().find { it.serverid == cellinfo.ioserverid } ?: run {
            hasInterServerLog(robot, "return ioserver ${cellinfo.ioserverid} not found")
            return false
        }

        val proto = IOServerProto.of(ioserver.proto) ?: run {
            hasInterServerLog(robot, "return ioserver unknown proto: ${ioserver.proto}")
            return false
        }

        // 只要 ioserver 提供任一交互接口即视为有效
        return if (proto.requestStore || proto.requestDeliver || proto.requestDeliverBatch ||
            proto.waitInboundReady || proto.waitOutboundReady || proto.confirmStore || proto.confirmDeliver) {
            true
        } else {
            hasInterServerLog(robot, "return ioserver invalid proto: ${ioserver.proto}")
            false
        }
    }

}
