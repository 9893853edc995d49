/*
 * Gives per-robot task numbers to direct-control commands that still carry the global default
 * number. usesGlobalDefaultTaskSn treats any value at or above one trillion as that default.
 * isPerRobotLinearCmd selects the nine command types concerned, and assignPerRobotTaskNoIfNeeded
 * applies both checks before writing a number from the robot's counter into the command.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** VDA5050 任务号工具。 */
object Vda5050TaskNo {

    private const val GLOBAL_TASK_SN_THRESHOLD = 1_000_000_000_000L

    /** 是否使用全局默认任务号（≥ 阈值）。 */
    fun usesGlobalDefaultTaskSn(taskNo: Long): Boolean = taskNo >= GLOBAL_TASK_SN_THRESHOLD

    /**
     * 需按车分配独立 taskNo 的线控指令。
     */
    fun isPerRobotLinearCmd(cmd: IRcsCmd): Boolean =
        cmd is ChasForwardCmd || cmd is ChasBackwardCmd || cmd is ChasRotateCmd ||
            cmd is LiftControlCmd || cmd is ChargeControlCmd || cmd is SoftStopCmd ||
            cmd is ErrorResetCmd || cmd is CancelMovingCmd || cmd is ResetPositionCmd

    /** 线控指令仍带全局默认任务号时，改用该车自增的任务号。 */
    fun assignPerRobotTaskNoIfNeeded(robot: SmartAgv2403, cmd: IRcsCmd): Long {
        // Commands of other types keep their number unchanged, even when it is the global default.
        if (!isPerRobotLinearCmd(cmd)) return cmd.taskNo
        if (!usesGlobalDefaultTaskSn(cmd.taskNo)) return cmd.taskNo
        // The command is changed in place and the same value is returned, so callers may read
        // either one.
        val n = robot.inccmdno()
        cmd.taskNo = n
        return n
    }
}
