/*
 * Gates WCS taking or putting for a robot on a recent WCS reply that matches its current target.
 * The reply must name the same cell after alias normalization, the target's box code ignoring
 * case, and the same task id. It must also be no older than freshMillis; only then is its allowed
 * flag returned.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.wcs.WcsConfigService
import com.galsatec.agvserver.server.pipeline.wcs.WcsGate
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

object WcsAllowedEvaluator {
    fun allowed(robot: SmartAgv2403, kind: WcsKind): Boolean {
        val target = WcsGate.target(robot, kind) 
            ?: return true // 无对应目标：不约束

        val view = Common.getConfigView(robot)
        val alias = WcsGate.cellAlias(target, kind)
        val basePath = WcsConfigService.locatePath(view, alias) 
            ?: return true // 未为此alias配置WCS：视为可放行
        
        val cfg = WcsConfigService.fromView(view, basePath) 
            ?: return false // 配置残缺：不放行
        
        val reply = Common.getWcsCheck(robot, basePath, kind) 
            ?: return false // 无应答：不放行
        
        // Any mismatch means the reply answers for another cell, box or task, so it cannot grant
        // this target.
        if (WcsConfigService.normalizeAlias(reply.cell) != WcsConfigService.normalizeAlias(alias)) return false
        if (!reply.box.equals(target.box.boxcode, ignoreCase = true)) return false
        if (reply.wmsTaskId != target.box.rgstaskid) return false
        
        val ageNanos = Helpers.nanos() - reply.at
        if (ageNanos > TimeUnit.MILLISECONDS.toNanos(cfg.freshMillis)) return false
        
        return reply.allowed
    }
}
