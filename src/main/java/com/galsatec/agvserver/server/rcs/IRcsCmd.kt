/*
 * Defines the common shape of a robot command, a task number plus a prefix, along with a shared
 * placeholder command and three type checks that sort concrete command classes into move, lift and
 * chassis groups. The checks are independent predicates over overlapping sets of classes, so one
 * command can fall into several groups at once.
 */
package com.galsatec.agvserver.server.rcs

import com.galsatec.agvserver.server.rcs.agvcmd.BeginBatteryReplacingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ComponentInitCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LifterReleaseCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LifterTakeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LocalizationModeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.PickBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ResetPositionCmd
import com.galsatec.agvserver.server.rcs.agvcmd.RevolveControlCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ScanBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd

interface IRcsCmd {
  var taskNo: Long
  val prefix: String

  companion object {
    /**
     * A shared placeholder whose task number always reads 0 and silently drops any write, so
     * callers can hold a non-null command without drawing a serial number.
     */
    val empty: IRcsCmd = object : IRcsCmd {
      override var taskNo: Long
        get() = 0L
        set(_) {}

      override val prefix: String
        get() = "Empty"

    }

    /**
     * True only for the chassis travel, rotate and soft-stop commands; every other class,
     * including LocalizationModeCmd and CancelMovingCmd, gives false.
     */
    fun isMoveCmd(cmd: IRcsCmd): Boolean =
      when (cmd) {
        is ChasForwardCmd, is ChasBackwardCmd,
        is SideForwardCmd, is SideBackwardCmd,
        is ChasRotateCmd, is SoftStopCmd ->
          true

        else ->
          false
      }

    /**
     * The first matching branch decides; StoreBoxCmd gives true, while every class accepted by
     * isMoveCmd lands in the false branch, so no command is both a move and a lift command.
     */
    fun isLiftCmd(cmd: IRcsCmd): Boolean =
      when (cmd) {
        is TakeBoxCmd, is ReleaseBoxCmd, is BeginBatteryReplacingCmd,
        is ScanBoxCmd, is LifterTakeCmd, is LifterReleaseCmd,
        is ErrorResetCmd, is LiftControlCmd ->
          true

        is ChasForwardCmd, is ChasBackwardCmd, is SideForwardCmd,
        is SideBackwardCmd, is ChasRotateCmd, is LocalizationModeCmd,
        is ChargeControlCmd, is CancelMovingCmd, is SoftStopCmd,
        is ResetPositionCmd ->
          false

        is ComponentInitCmd, is StoreBoxCmd, is LiftRevolveCmd, is PickBoxCmd, is RevolveControlCmd ->
          true

        else ->
          false
      }

    /**
     * Accepts the first lift group and all move commands but not ComponentInitCmd, StoreBoxCmd,
     * LiftRevolveCmd, PickBoxCmd or RevolveControlCmd, so SoftStopCmd is both move and chassis
     * while PickBoxCmd is lift only.
     */
    fun isChasCmd(cmd: IRcsCmd): Boolean =
      when (cmd) {
        is TakeBoxCmd, is ReleaseBoxCmd, is BeginBatteryReplacingCmd,
        is ScanBoxCmd, is LifterTakeCmd, is LifterReleaseCmd,
        is ErrorResetCmd, is LiftControlCmd,
        is ChasForwardCmd, is ChasBackwardCmd, is SideForwardCmd,
        is SideBackwardCmd, is ChasRotateCmd, is LocalizationModeCmd,
        is ChargeControlCmd, is CancelMovingCmd, is SoftStopCmd,
        is ResetPositionCmd ->
          true

        else ->
          false
      }
  }
}
