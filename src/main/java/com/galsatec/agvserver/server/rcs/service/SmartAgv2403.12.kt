package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.alertcenter.planning.AgvAngleErrorEvent
import com.galsatec.agvserver.server.constant.MoveKind
import com.galsatec.agvserver.server.constant.NavigationFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.event.BeforeApplyMovingSpeedEvent
import com.galsatec.agvserver.server.event.BeforeComputeRadarModeEvent
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LocalizationModeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.common.strings.DoubleExtension.format
import kotlin.math.abs

class SmartAgv2403(
    private val robotId: Long,
    private val name: String,
    @Volatile private var info: RobotInfo,
) : Runnable {

    fun tryChasMove() {
        if (isDisposed()) {
            tryChasMoveLog("return disposed")
            return
        }

        FunctionTracker.begin(this, "afterLoopStartThen_130400_TryChasMove", 2912) {
            if (info.sceneId <= 0L) {
                tryChasMoveLog("return sceneId <= 0L")
                return
            }

            // A busy chassis returns without a log line, since this is checked on every loop.
            if (!isChasIdle()) {
                return
            }

            if (scenepaused()) {
                tryChasMoveLog("return scene paused")
                return
            }

            if (nextPassingPoint.isEmpty()) {
                tryChasMoveLog("return mNextPoint.isEmpty")
                return
            }

            if (istaskbroken()) {
                tryChasMoveLog("return task broken")
                return
            }

            // The return@runCatching exits only the block; the plain returns below leave
            // tryChasMove itself.
            runCatching {
                val state = robotstate
                if (state == null) {
                    tryChasMoveLog("WARNING robot state null")
                    return@runCatching
                }

                val m = state
                val scene = scenemodel()

                val pos: PointModel = this.pos() ?: run {
                    tryChasMoveLog("WARNING position null")
                    return@runCatching
                }

                // Already standing on the passing point, so it is cleared and nothing moves.
                if (pos.pointId == nextPassingPoint.pointId) {
                    internalSetPassingPoint(PointModel.gEmptyPoint, "tryChasMove 3224")
                    tryChasMoveLog("return pos == mNextPoint")
                    return
                }

                val pathlist = nextPassingPath.pathList
                if (pathlist.isEmpty()) {
                    // The shared empty path is left alone; any other path with no segments clears
                    // the passing point.
                    if (nextPassingPath !== MergedPath.emptyPath) {
                        internalSetPassingPoint(PointModel.gEmptyPoint, "tryChasMove 3231")
                    }
                    tryChasMoveLog("return nextpassingpath.pathList.isEmpty")
                    return
                }

                // The planned paths must start at the current position and end at the passing
                // point, otherwise the move is skipped this round.
                if (pathlist.first().src.pointId != pos.pointId) {
                    tryChasMoveLog("WARNING path.first.src != pos")
                    return
                }

                if (pathlist.last().dst.pointId != nextPassingPoint.pointId) {
                    tryChasMoveLog("WARNING path.last.dst != passing_point")
                    return
                }

                val pathanglef = pathlist.first().comingAngle()    //当前位置到目标点角度
                val pathangleb = PointHelper.normalize_degree_0to360(pathanglef + 180) //当前位置到目标点的相反角度
                val chasangle = PointHelper.normalize_degree_0to360(m.chasOrientation)  //底盘朝向

                tryChasMoveLog(
                    mapOf(
                        "pos" to pos.pointId,
                        "path.from" to nextPassingPath.first.pointId,
                        "path.to" to nextPassingPath.last.pointId,
                        "pl" to nextPassingPath.pathList.size,

                        "fw?" to nextPassingPath.isForwardAble(),
                        "bw?" to nextPassingPath.isBackwardAble(),

                        "pathanglef" to pathanglef.format(1),
                        "pathangleb" to pathangleb.format(1),
                        "chasangle" to chasangle.format(1),
                    )
                )

                //需要切换导航算法
                if (pos.navigationFlag != nextPassingPoint.navigationFlag) {
                    // A differing navigation flag sends a localization switch first; the move
                    // itself waits for a later call.
                    val mode = NavigationFlag.of(nextPassingPoint.navigationFlag)
                    val cmd = LocalizationModeCmd(
                        mode.name,
                        nextPassingPoint.x,
                        nextPassingPoint.y,
                        m.chasOrientation,
                        inccmdno(),
                    )
                    toSendRcsCmd(cmd)
                    tryChasMoveLog("switch navigation ${mode.name}")
                    return
                }

                //正向移动
                if (nextPassingPath.isForwardAble() && absdeltaangle(
                        pathanglef,
                        chasangle
                    ) <= scene.info.maxAngleMiss
                ) {
                    // Forward and backward both accept the chassis when its heading lies within
                    // maxAngleMiss of the path angle or its reverse.
                    tryChasMoveDoAgvMove(pos)
                }
                //反向移动
                else if (nextPassingPath.isBackwardAble() && absdeltaangle(
                        pathangleb,
                        chasangle
                    ) <= scene.info.maxAngleMiss
                ) {
                    tryChasMoveDoAgvMove(pos)
                }
                //横移
                else if (nextPassingPath.isSideAble() && info.canSideMove() && abs(absdeltaangle(
                        pathanglef,
                        chasangle
                    ) - 90) <= scene.info.maxAngleMiss
                ) {
                    // Side movement needs the chassis roughly perpendicular: the angle difference
                    // must be within maxAngleMiss of 90 degrees.
                    tryChasMoveDoAgvMove(pos)
                }
                else if (pos.rotateFlag) {
                    tryChasMoveLog("return angle not match")
                }
                //程序异常，直接报警，不移动
                else {
                    tryChasMoveLog("WARNING angle error")
                    EventBusService.raise(AgvAngleErrorEvent(robotId))
                }
            }.onFailure { e ->
                tryChasMoveLog(e.message)
                // Any exception inside the move attempt is logged with its stack and raised as a
                // failed task instead of escaping.
                tryChasMoveLog(e.stackTraceToString())
                raise("afterTaskFailed", "exception occurs")
            }
        }
    }

    fun getRadarMode(src: PointModel, dst: PointModel): Pair<Int, Double> {
        //创建雷达避障事件
        val event1 = BeforeComputeRadarModeEvent(
            this,
            src,
            dst,
            PointHelper.getObstacleMode(src, dst),
            info.radarLength
        )

        // Listeners may overwrite radarMode and stopAreaLength on the event; the values are read
        // back only after raising.
        EventBusService.raise(event1)

        //使用事件返回的雷达模式
        return Pair(event1.radarMode, event1.stopAreaLength)
    }

    fun newMovingCmd(
        src: PointModel,
        dst: PointModel,
        pathList: List<PathModel>,
    ): IRcsCmd? {
        //通过角度取前进后退或者横向运动的值
        val path= pathList.first()
        val a1 = path.comingAngle()
        val a2 = chasangle()
        val da = abs(PointHelper.getInterAngle(a1, a2))
        // The move kind comes from the chassis angle against the first path only, with the scene's
        // maxAngleMiss as tolerance.
        val kind= PointHelper.moveKindOf(path, a2, scenemodel().info.maxAngleMiss)

        //计算起始点在巡航路径的序号
        val i0 = pathList.indexOfLast { it.src.pointId == src.pointId }
        val i1 = pathList.indexOfFirst { it.dst.pointId == dst.pointId }

        // A src missing from the list, or a dst reached only before the src, leaves no usable run
        // of paths; no command is built and the caller gets null.
        if (i0 < 0 || i1 < i0) {
            newMovingCmdLog("WARNING invalid path list: src.index=$i0, dst.index=$i1")
            return null
        }

        // Inclusive sublist from the last path leaving src to the first path entering dst; e.g.
        // i0=1, i1=3 keeps paths 1, 2 and 3.
        val pl = pathList.subList(i0, i1 + 1)

        // The slowest path in the run caps the speed, clamped to at least 0.1 m/s and at most
        // info.maxSpeed taken as mm/s; e.g. 1500 gives an upper bound of 1.5.
        val speed = pl.minOf { it.maxSpeedMPS }.coerceIn(0.1, (info.maxSpeed.toDouble() / 1000))

        val event2 = BeforeApplyMovingSpeedEvent(this, src, dst, pl, speed)

        // Listeners may replace the speed, so the commands read event2.speed rather than the
        // clamped local value.
        EventBusService.raise(event2)

        // One curved path is enough for the whole run to send its curve list with the command.
        val curveflag = pl.any { it.curved() }

        val (radarMode, stopAreaLength) = getRadarMode(src, dst)

        //创建命令
        return when (kind) {
            MoveKind.forward -> {
                ChasForwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            MoveKind.backward -> {
                ChasBackwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            MoveKind.sideForward -> {
                SideForwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            MoveKind.sideBackward -> {
                SideBackwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            // No movement matches the chassis angle; the details are logged and no command is
            // returned.
            MoveKind.none -> {
                newMovingCmdLog("WARNING a1=${a1.format(1)} a2=${a2.format(1)} da=${da.format(1)} side=${path.sideMove()} kind=$kind")
                null
            }
        }
    }
}
