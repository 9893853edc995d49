/*
 * Decides whether a station's IO read matches its configured comparison and is recent enough. An
 * alias with no configured path imposes no constraint. Incomplete config, a missing or failed
 * read, or a stale read all give false.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.config.IoComparator
import com.galsatec.agvserver.server.pipeline.config.StationIoConfigService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

object StationIoReadyEvaluator {
    fun ready(robot: SmartAgv2403, alias: String?): Boolean {
        val view = Common.getConfigView(robot)
        val basePath = StationIoConfigService.locatePath(view, alias) ?: return true
        val cfg = StationIoConfigService.fromView(view, basePath) ?: return false
        val read = Common.getStationIoRead(robot, basePath) ?: return false
        if (!read.ok) return false
        val ageNanos = Helpers.nanos() - read.at
        // With freshMillis 500, a read taken 600 ms ago fails here.
        if (ageNanos > TimeUnit.MILLISECONDS.toNanos(cfg.freshMillis)) return false
        return IoComparator.match(read.raw, read.value, cfg)
    }
}
