/*
 * Describes one robot's communication link record and wraps local REST calls through
 * MagicHelper.api that list, look up, delete, refresh and create such links. Each companion method
 * sends a parameter map to its own path and inspects the returned map. The query methods take the
 * list or object under a named key when the ok flag holds, and the other methods return that flag.
 * A null response yields an empty list, null or false.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

/**
 * 机器人通信链路表
 */
class RobotSession {
    var robotId: Long = 0
    var session: String? = null
    var websocId: String? = null
    var secret: String? = null
    var createTime: String? = null
    var updateTime: String? = null

    override fun toString(): String {
        // Prints all six fields in declaration order.
        return "RobotSession(robotId=$robotId, session=$session, websocId=$websocId, secret=$secret, createTime=$createTime, updateTime=$updateTime)"
    }

    companion object {
        /**
         * 查询在线的通信链路
         */
        fun listOnlineSessions(): List<RobotSession> {
            val ret = MagicHelper.api.get(
                "/v1/local/rest/rcs/domain/RobotSession/listOnlineSessions",
                mapOf()
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    if (Helpers.isTrue(map["ok"])) {
                        // A missing or null sessionList under an ok response still gives an empty
                        // list rather than null.
                        return map["sessionList"] as List<RobotSession>? ?: listOf()
                    }
                }
            }
            return listOf()
        }

        /**
         * 根据机器人ID查询通信链路
         */
        fun getByRobotID(robotId: Long): RobotSession? {
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotSession/getByRobotID",
                mapOf(
                    "robotId" to robotId
                )
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    if (Helpers.isTrue(map["ok"])) {
                        // The session entry is cast to a nullable type, so an ok response without
                        // a session returns null, the same result as a failed call.
                        return map["session"] as RobotSession?
                    }
                }
            }
            return null
        }

        /**
         * 删除机器人的通信链路
         */
        fun deleteByRobotID(robotId: Long): Boolean{
            // Sends the id under the robotId key and reports only the ok flag.
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotSession/deleteByRobotID",
                mapOf(
                    "robotId" to robotId
                )
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    return Helpers.isTrue(map["ok"])
                }
            }
            return false
        }
        /**
         * Sends the scene id under the sceneId key and returns sessionList as given when ok holds,
         * or an empty list otherwise.
         */
        fun listIdleCarsBySceneID(sceneId: Long):List<RobotSession>{
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotSession/listIdleCarsBySceneID",
                mapOf(
                    "sceneId" to sceneId
                )
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    if (Helpers.isTrue(map["ok"])) {
                        return map["sessionList"] as List<RobotSession>
                    }
                }
            }
            return listOf()
        }

        /**
         * 刷新机器人链接信息
         */
        fun keepAliveByRobotIDList(robotIdList: List<Long>): Boolean {
            // Passes the id list as given, without removing duplicates as RobotMonitor.listRange
            // does, and returns the ok flag.
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotSession/keepAliveByRobotIDList",
                mapOf(
                    "robotIdList" to robotIdList
                )
            )
            ret?.let {
                (it as Map<*, *>).let { map ->
                    return Helpers.isTrue(map["ok"])
                }
            }
            return false
        }

        /**
         * 创建模拟车Session
         */
        fun createSimulateSession(robotId:Long):Boolean{
            // Asks the server to create a session for the given robot id; the result is true only
            // when the response carries a true ok flag.
            val ret = MagicHelper.api.get("/v1/local/rest/rcs/domain/RobotSession/createSimulateSession",
                mapOf(
                    "robotId" to robotId
                )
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
