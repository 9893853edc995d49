/*
 * Parses command strings into robot commands and delivers commands to robots over their websocket
 * sessions. send logs the command, raises it on the event bus and then delivers it in the same
 * call: it looks up the robot's session and websocket, fills a header, signs it with the session
 * secret and sends the request as JSON. A missing session or websocket only logs a warning and
 * drops the command.
 */
package com.galsatec.agvserver.server.rcs

import com.galsatec.agvserver.message.common.CommonHeader
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.store.RobotSessionStore
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.agvcmd.parser.BeginBatteryReplacingParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.CancelMovingParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ChargeControlParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ChasBackwardParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ChasForwardParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ChasRotateParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ComponentInitParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ErrorResetParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.LiftControlParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.LiftRevolveParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.LocalizationModeParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.LoopCancelTaskParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.LoopTaskParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.PickBoxParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.RaiseAlarmParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.RebootIPCParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ReleaseBoxParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ResetPositionParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.RevolveControlParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.ScanBoxParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.SetStackParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.SideBackwardParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.SideForwardParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.SoftStopParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.StoreBoxParser
import com.galsatec.agvserver.server.rcs.agvcmd.parser.TakeBoxParser
import com.galsatec.agvserver.server.websocket.WebSocketSessionService
import com.galsatec.common.Helpers
import org.apache.commons.codec.digest.DigestUtils

object RobotControlService {
  /**
   * Order matters: parse returns the first non-null result, so an earlier parser wins when two
   * accept the same string.
   */
  private val parserList: List<IRcsCmdParser> = listOf(
    ChasForwardParser,
    ChasBackwardParser,
    SideForwardParser,
    SideBackwardParser,
    ChasRotateParser,
    LiftControlParser,
    RevolveControlParser,
    ChargeControlParser,
    TakeBoxParser,
    ReleaseBoxParser,
    StoreBoxParser,
    PickBoxParser,
    ComponentInitParser,
    LiftRevolveParser,
    SetStackParser,
    LocalizationModeParser,
    BeginBatteryReplacingParser,
    ScanBoxParser,
    LoopCancelTaskParser,
    LoopTaskParser,
    RaiseAlarmParser,
    ErrorResetParser,
    CancelMovingParser,
    SoftStopParser,
    ResetPositionParser,
    RebootIPCParser
  )

  private fun log(robotid: Long, method: String, msg: Any?) {
    InfluxLogger.log(InfluxTable.control, robotid, this::class.java.simpleName, method, msg)
  }

  /**
   * Returns null when every parser rejects the string.
   */
  fun parse(cmd: String): IRcsCmd? {
    for (parser in parserList) {
      val r = parser.parse(cmd)
      if (r != null)
        return r
    }

    return null
  }

  fun send(robotId: Long, cmd: IRcsCmd) {
    log(robotId, "send", cmd.toString())
    val msg = RcsCmdMsg(robotId, cmd)
    EventBusService.raise(msg)
    // The event is raised before delivery is attempted, so it is raised even when delivery is then
    // dropped for a missing session or websocket.
    handleRcsCmdMsg(msg)
  }

  private fun handleRcsCmdMsg(msg: RcsCmdMsg) {
    val session = RobotSessionStore.getByRobotID(msg.robotId)

    if (session == null) {
      logMsg(msg, "WARNING session not found")
      return
    }

    // Throws a NullPointerException if the session has no websocket ID.
    val ws = WebSocketSessionService.get(session.websocId!!)

    if (ws == null) {
      logMsg(msg, "WARNING websocket not found")
      return
    }

    val request = RcsRequest()
    val header = CommonHeader()

    // Request IDs come from a counter held on the websocket, so they count per connection, e.g.
    // rcs-7.
    header.requestID = "rcs-${ws.autoIncrSN.inc()}"
    header.timestamp = Helpers.timestamp()
    // The command prefix selects the path, e.g. prefix Empty gives /Empty.
    header.path = "/${msg.cmd.prefix}"
    header.session = session.session

    // Path, request ID and timestamp must be set before this call because sign reads them; a null
    // secret throws.
    header.sign = sign(header, session.secret!!)

    request.header = header
    request.Content = msg.cmd

    val json = request.toJSON()

    logMsg(msg, "request=$json")

    ws.sendTextAsync(json)
  }

  /**
   * Joins path, request ID, secret and timestamp in a fixed order, e.g.
   * path=/X,request-id=rcs-7,secret=S,timestamp=T, and hashes the result with SHA-1 into a
   * 40-character hex string, which is also written into header.sign.
   */
  fun sign(header: CommonHeader, secret: String): String {
    val str = "path=${header.path},request-id=${header.requestID}," +
      "secret=${secret},timestamp=${header.timestamp}"

    val sign = DigestUtils.sha1Hex(str.toByteArray())

    header.sign = sign

    return sign
  }

  /**
   * Only starts the task for the robot; any further commands are up to the task itself.
   */
  fun run(robotId: Long, task: IRcsTask) {
    task.start(robotId)
  }

  /**
   * Tags every message log with the method name handleRcsCmdMsg.
   */
  private fun logMsg(msg: RcsCmdMsg, data: Any?) {
    log(msg.robotId, "handleRcsCmdMsg", "msg=$msg $data")
  }
}
