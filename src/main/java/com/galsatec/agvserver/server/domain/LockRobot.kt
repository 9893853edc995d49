/*
 * Requests, releases and hands over a timed lock on one robot by calling local REST endpoints
 * through MagicHelper.api, sending the robot id and the locker's identity as request parameters.
 * The lock state lives behind those endpoints, not in this class. Each call returns true only when
 * the response map's "ok" entry is truthy according to Helpers.isTrue. The instance fields hold
 * one lock record and are not used by the companion calls.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import org.slf4j.LoggerFactory

class LockRobot {
    companion object {
        private val logger = LoggerFactory.getLogger(LockRobot::class.java)

        /**
         * Builds and writes the message only when info logging is enabled and the message is
         * non-null, prefixing it with the class's simple name.
         */
        private fun log(msg: Any?) {
            if (logger.isInfoEnabled && msg != null)
                logger.info("<${LockRobot::class.java.simpleName}> $msg")
        }

        /**
         * 锁定指定的机器人
         * @locker 申请锁定者的唯一身份标识
         * @seconds 指定锁定的超时时间
         * @return true表示锁定成功 false表示锁定失败
         */
        fun lock(robotId: Long, locker:String, seconds:Int): Boolean {
            log("lock $locker $robotId")

            val path = "/v1/local/rest/rcs/domain/LockRobot/lock"
            val params= mapOf(
                "robotId" to robotId,
                "locker" to locker,
                "seconds" to seconds
            )
            // A null response ends the call with false; otherwise the result depends only on the
            // "ok" entry, so a missing "ok" key also gives false.
            val it = MagicHelper.api.get(path, params) as Map<String, Any?>?
                ?: return false
            return Helpers.isTrue(it["ok"])
        }

        /**
         * 解锁指定的机器人
         * @robotId 指定被锁定的机器人ID
         * @locker 申请锁定者的唯一身份标识
         * @return true表示解锁成功 false表示解锁失败
         */
        fun unlock(robotId:Long, locker:String): Boolean {
            // Sends the locker along with the robot id, so the endpoint can tell which holder is
            // asking for the release.
            log("unlock $locker $robotId")

            val path = "/v1/local/rest/rcs/domain/LockRobot/unlock"
            val params= mapOf(
                "robotId" to robotId,
                "locker" to locker
            )
            val it = MagicHelper.api.get(path, params) as Map<String, Any?>?
                ?: return false
            return Helpers.isTrue(it["ok"])
        }

        /**
         * 重新锁定指定的机器人
         * @oldLocker 原锁定者的唯一身份标识
         * @newLocker 要修改的新锁定者身份
         * @seconds 新锁定者要锁定的超时秒数
         * @return true表示锁定成功 false表示锁定失败
         */
        fun relock(robotId: Long, oldLocker: String, newLocker: String, seconds: Int): Boolean {
            // Sends both identities and a new timeout in one request, so the lock moves from
            // oldLocker to newLocker without a separate unlock and lock.
            log("relock old=$oldLocker new=$newLocker $robotId")

            val path = "/v1/local/rest/rcs/domain/LockRobot/relock"
            val params = mapOf(
                "robotId" to robotId,
                "oldLocker" to oldLocker,
                "newLocker" to newLocker,
                "seconds" to seconds
            )
            val it = MagicHelper.api.get(path, params) as Map<String, Any?>?
                ?: return false
            return Helpers.isTrue(it["ok"])
        }
    }

    /**
     * robotId defaults to 0 and every text field defaults to null until a record is filled in.
     */
    var robotId: Long = 0
    var locker: String? = null         // 当前锁定者的唯一身份标识
    var lockFlag: String? = null
    var param1: String? = null
    var param2: String? = null
    var param3: String? = null
    var updateTime: String? = null
    var expireTime: String? = null

    /**
     * Uses the runtime class's simple name, so a subclass prints under its own name.
     */
    override fun toString(): String {
        return "${this.javaClass.simpleName}(robotId=$robotId, locker=$locker, lockFlag=$lockFlag, param1=$param1, param2=$param2, param3=$param3, updateTime=$updateTime, expireTime=$expireTime)"
    }
}
