/*
 * Holds a snapshot of one robot's monitoring fields and reads and writes such snapshots through
 * MagicHelper.api calls to local REST paths. of builds a snapshot from a RobotState, filling
 * placeholders and stamping the current time; save sends a snapshot, while listAll, listRange and
 * getByRobotID read snapshots back. Every call treats a null response or a false ok flag as
 * failure, yielding an empty list, null or false.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import kotlin.math.roundToLong

class RobotMonitor {
    var robotId: Long = 0
    var ip: String? = null
    var mac: String? = null
    var statusFlag: String? = null
    var battery = 0L //电池电量
    var posX: Double = 0.0
    var posY: Double = 0.0
    var temperature: Double = 0.0 //温度
    var remark: String? = null
    var updateTime: String? = null

    //车头
    var power = 0L // 是否充电
    var linearSpeed = 0.0 //线速度
    var angularSpeed = 0.0 //角速度
    var chasOrientation = 0.0 //车头方向
    var boardOrientation = 0.0 //托盘方向

    //升降
    var stackingState: String? = null

    //任务信息
    var taskid: Long = 0
    var chastaskno: Long = 0
    var lifttaskno: Long = 0

    companion object {
        /**
         * Copies the RobotState fields one to one, except that ip, mac and remark get "-",
         * temperature gets 0.0, statusFlag joins chasStateFlag with liftStateFlag, and updateTime
         * is the local time at the call formatted with gFormat2Second.
         */
        fun of(state: RobotState): RobotMonitor {
            val rr = RobotMonitor().apply {
                robotId = state.robotId
                ip = "-"
                mac = "-"
                statusFlag = state.chasStateFlag + state.liftStateFlag
                // roundToLong rounds half up, so a battery of 57.5 becomes 58 and 57.4 becomes 57;
                // a NaN battery throws.
                battery =  (state.battery).roundToLong()
                posX = state.posX
                posY = state.posY
                temperature = 0.0
                taskid = state.taskid
                chastaskno = state.chasTaskNo
                lifttaskno = state.liftTaskNo
                remark = "-"
                updateTime = LocalDateTime.now().format(DateExtention.gFormat2Second)

                power = state.power
                linearSpeed = state.linearSpeed
                angularSpeed = state.angularSpeed
                chasOrientation = state.chasOrientation
                boardOrientation = state.boardOrientation
                stackingState = state.stackingState
            }

            return rr
        }

        fun listAll(): List<RobotMonitor> {
            // Sends an empty parameter map; robotList is read only when Helpers.isTrue accepts the
            // ok entry.
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotMonitor/listAll", mapOf())
            ret?.let {
                (it as Map<*, *>).let { map ->
                    if (Helpers.isTrue(map["ok"])) {
                        return map["robotList"] as List<RobotMonitor>
                    }
                }
            }
            return listOf()
        }

        fun listRange(idList: List<Long>): List<RobotMonitor> {
            // Duplicates are dropped before sending, so ids [3, 3, 5] go out as [3, 5], wrapped in
            // a new ArrayList.
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotMonitor/listRange",
                mapOf("idList" to ArrayList(idList.distinct()))
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    if (Helpers.isTrue(map["ok"])) {
                        return map["robotList"] as List<RobotMonitor>
                    }
                }
            }
            return listOf()
        }

        /**
         * 每次都直接查询，保持是新的
         */
        fun getByRobotID(robotId: Long): RobotMonitor? {
            // Queries the server on every call instead of caching, and yields null when the range
            // query comes back empty or fails.
            return listRange(listOf(robotId)).firstOrNull()
        }

        /**
         * 存储机器人状态
         */
        fun save(state: RobotMonitor): Boolean {
            // The whole snapshot goes under the state key; the result is the ok flag, and a null
            // response gives false.
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotMonitor/save",
                mapOf("state" to state)
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    return Helpers.isTrue(map["ok"])
                }
            }
            return false
        }
    }
}
