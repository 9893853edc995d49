/*
 * Builds a debug view of one robot by id. It records the latest message for each call site and
 * renders state and call history as text tables through RobotDebugService.toTextTable. call keeps
 * one CallInfo per site, so repeated calls update that entry rather than append new ones.
 * getStateTable looks the robot up in RobotLsmService on every call and returns "-" when the robot
 * or its state is missing; the VDA error and collision area rows come from helper methods.
 */
package com.galsatec.agvserver.server.rcs.service.debug

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.seer.SeerVdaErrorDebug
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import java.util.concurrent.ConcurrentHashMap

class RobotDebugInfo(val robotid: Long) {
    companion object {
        const val SORT_BY_METHOD = 1
        const val SORT_BY_TIME = 2
    }

    var calls: MutableMap<String, CallInfo> = ConcurrentHashMap()

    fun call(callSite: String, msg: Any?) {
        // Null messages are dropped; any other message is cut to its first 150 characters, so a
        // 400-character string is stored as 150.
        if (msg == null) return
        val s = msg.toString()
        val info = s.take(150)
        val prev = calls[callSite]
        // A new site gets a CallInfo whose msg setter fills both times. An existing site has its
        // msg reassigned, which always refreshes updateTime and resets createTime only if the
        // truncated text differs.
        when (prev) {
            null -> {
                val newinfo = CallInfo().also {
                    it.site = callSite
                    it.msg = info
                }
                calls[callSite] = newinfo

            }

            else -> {
                prev.msg = info
            }
        }
    }

    /**
     * Rounds to three decimals in the default locale, for example 1.23456 becomes "1.235".
     */
    fun fmt(value: Double) = "%.3f".format(value)

    fun robot() = RobotLsmService.get(robotid)
    fun robotinfo() = robot()?.info

    fun getStateTable(): String {
        val titles = arrayOf("property", "value")
        val items = mutableListOf<Array<Any?>>()
        // Either a missing robot or a missing state yields "-" instead of a table.
        val robot = robot() ?: return "-"
        val robotinfo = robot.info
        val robotstate = robot.robotstate() ?: return "-"
        items.add(arrayOf("robotId", robotinfo.robotId))
        items.add(arrayOf("robotSn", robotinfo.robotSn))
        items.add(arrayOf("robotName", robotinfo.robotName))
        items.add(arrayOf("sceneId", robotinfo.sceneId))
        items.add(arrayOf("session", robotstate.session))
        items.add(arrayOf("taskid", robot.taskid()))
        items.add(arrayOf("online?", robot.isOnline()))
        items.add(arrayOf("offlinemarker", robot.offlinemarker().toString()))
        items.add(arrayOf("taskerrorcode", robot.taskerrorcode()))
        items.add(arrayOf("power", robotstate.power))
        items.add(arrayOf("battery", robotstate.battery))
        items.add(arrayOf("linearSpeed", fmt(robotstate.linearSpeed)))
        items.add(arrayOf("angularSpeed", fmt(robotstate.angularSpeed)))
        items.add(arrayOf("posX", fmt(robotstate.posX)))
        items.add(arrayOf("posY", fmt(robotstate.posY)))
        items.add(arrayOf("chasOrient", fmt(robotstate.chasOrientation)))
        items.add(arrayOf("boardOrient", fmt(robotstate.boardOrientation)))
        items.add(arrayOf("liftPos", fmt(robotstate.liftPos)))
        items.add(arrayOf("mileage", fmt(robotstate.mileage)))
        items.add(arrayOf("chasStateFlag", robotstate.chasStateFlag))
        items.add(arrayOf("chasTaskNo", robotstate.chasTaskNo))
        items.add(arrayOf("chasTaskState", robotstate.chasTaskState))
        items.add(arrayOf("liftStateFlag", robotstate.liftStateFlag))
        items.add(arrayOf("liftTaskNo", robotstate.liftTaskNo))
        items.add(arrayOf("liftTaskState", robotstate.liftTaskState))
        items.add(arrayOf("goodsNo", robotstate.goodsNo))
        items.add(arrayOf("stackingState", robotstate.stackingState))
        // A null or empty errorList both show "-"; otherwise the entries are joined by commas.
        items.add(arrayOf("errorList", robotstate.errorList?.joinToString(",")?.ifEmpty { "-" } ?: "-"))
        items.add(arrayOf("vdaErrors", formatVdaErrors()))
        items.add(arrayOf("autoResetPermission", robotstate.autoResetPermission))
        items.add(arrayOf("collisionarea", getcollisionarea(robotinfo)))
        return RobotDebugService.toTextTable(titles, items)
    }

    private fun formatVdaErrors(): String {
        // Only a VDA5050 vehicle whose envelope vendor is SEER and that has a stored last state
        // gets formatted errors; every other case prints "-".
        if (!Vda5050Env.isVda5050Vehicle(robotid)) return "-"
        val info = robotinfo() ?: return "-"
        if (Vda5050Env.envelopeVendor(info) != Vda5050Vendor.SEER) return "-"
        val lastState = VDAStateService.getLastStateJson(robotid) ?: return "-"
        return SeerVdaErrorDebug.formatLines(lastState.getAsJsonArray("errors"))
    }

    fun getcollisionarea(robotinfo: RobotInfo): String {
        val collisions = CollisionService.of(robotinfo.sceneId)
        // Takes the shape locked in the default zone of the robot's scene. Only a JtsShape reports
        // its geometry area to three decimals; anything else, including null, prints "null".
        val shape = collisions.getLockingShape(robotinfo.robotId, CollisionService.gDefaultZone)
        return when (shape) {
            is JtsShape -> fmt(shape.geometry.area)
            else    -> "null"
        }
    }


    fun getCallTable(sort: Int = SORT_BY_TIME): String {
        val titles = arrayOf("method", "create-time", "update-time", "msg")
        // SORT_BY_METHOD sorts ascending by site; any other value, including the default
        // SORT_BY_TIME, sorts ascending by the createTime string.
        val logs = calls.values.sortedBy {
            when (sort) {
                SORT_BY_METHOD -> it.site
                else           -> it.createTime
            }
        }.map {
            arrayOf<Any?>(
                it.site,
                it.createTime,
                it.updateTime,
                it.msg,
            )
        }
        return RobotDebugService.toTextTable(titles, logs)
    }
}
