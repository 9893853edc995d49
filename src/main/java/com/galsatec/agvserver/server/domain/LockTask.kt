/*
 * Locks tasks directly in Redis rather than through a REST endpoint. lock serializes a LockTask
 * record to JSON and stores it under the task's key with setexnx and a timeout in seconds. unlock
 * reads that record back and deletes the key only when the stored locker matches the caller. Both
 * methods share the key format from keybytaskid, so they must be called with the same taskId.
 * Every step, including failures, is logged to the Influx robot table through info.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.strings.isJson
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

class LockTask {
    companion object {
        val BASE = "/v1/local/rest/rcs/domain/LockTask"

        /**
         * Writes to InfluxTable.robot under a measurement named after this class, with the method
         * name telling lock entries apart from unlock entries.
         */
        private fun info(robotid: Long, method:String, msg:Any? = "called") {
            val influxTable = InfluxTable.robot
            val measurement = LockTask::class.java.simpleName
            InfluxLogger.log(influxTable, robotid, measurement, method, msg)
        }

        /**
         * For example, task id 42 gives the key "rcs:LockTask:42".
         */
        fun keybytaskid(taskid:Long): String = "rcs:${LockTask::class.java.simpleName}:$taskid"

        fun lock(robotid: Long, taskId: Long, locker:String, seconds:Long): Boolean {
            lockLog(robotid, locker, taskId, "begin")
            // now is read once so that expireTime is exactly seconds after updateTime; with
            // seconds = 30 the two stamps differ by 30 seconds. The robot id is kept in param1 as
            // text.
            val now = LocalDateTime.now()

            val lockinfo = LockTask().apply {
                this.taskId = taskId
                this.locker = locker
                this.param1 = "$robotid"
                this.updateTime = now.format(DateExtention.GFormat2Millis)
                this.expireTime = now.plusSeconds(seconds).format(DateExtention.GFormat2Millis)
            }

            val content = MagicHelper.gson.toJson(lockinfo)
            val key = keybytaskid(taskId)

            // ok is true only when a RedisService instance exists and setexnx returns true; a
            // missing instance counts as a failed lock.
            val ok = RedisService.instance()?.setexnx(key, content, seconds) == true
            if(ok) {
                lockLog(robotid, locker, taskId, "true")
                return true
            }
            lockLog(robotid, locker, taskId, "WARNING redis.setexnx=false")
            return false
        }

        fun unlock(robotid: Long, taskId:Long, locker:String): Boolean {
            unlockLog(robotid, locker, taskId, "begin")
            val key = keybytaskid(taskId)
            // A missing key or a missing RedisService instance leaves s null, which leads straight
            // to the false result.
            val s: String? = RedisService.instance()?.get(key)
            if(s!=null) {
                if(s.isJson()) {
                    val lockinfo: LockTask = MagicHelper.gson.fromJson(s, LockTask::class.java)
                    // When the locker does not match, the key stays in Redis, so only the holder
                    // that stored the record can release it here.
                    if(lockinfo.locker == locker) {
                        // The result of del is not checked, so true is returned once the locker
                        // matches.
                        RedisService.instance()?.del(key)
                        unlockLog(robotid, locker, taskId, "true")
                        return true
                    } else {
                        unlockLog(robotid, locker, taskId, "WARNING locker=${lockinfo.locker}")
                    }
                }
                else
                    unlockLog(robotid, locker, taskId, "WARNING content is not json")
            }
            unlockLog(robotid, locker, taskId, "false")
            return false
        }

        /**
         * Both helpers put the locker and task id in front of the message, so a log line reads
         * like "locker=A task=42 begin".
         */
        private fun lockLog(robotid: Long, locker: String, taskId: Long, msg:Any?) = info(robotid, "lock", "locker=$locker task=$taskId $msg")

        private fun unlockLog(robotid: Long, locker: String, taskId: Long, msg:Any?) = info(robotid, "unlock", "locker=$locker task=$taskId $msg")
    }

    /**
     * These fields are what Gson writes to and reads from the Redis value.
     */
    var taskId: Long = 0
    var locker: String? = null         // 当前锁定者的唯一身份标识
    var lockFlag: String? = null
    var param1: String? = null
    var param2: String? = null
    var param3: String? = null
    var updateTime: String? = null
    var expireTime: String? = null

    override fun toString(): String {
        return "LockTask(taskId=$taskId, locker=$locker, lockFlag=$lockFlag, param1=$param1, param2=$param2, param3=$param3, updateTime=$updateTime, expireTime=$expireTime)"
    }
}
