/*
 * Holds one task log record and passes it to a service reached through MagicHelper.api. The save
 * method sends the record under the key "item" and reads back a map reply, and clean calls a
 * separate path with no parameters. Both do nothing when MagicHelper.api is null. Messages go to
 * the info log with the class name in front.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import org.slf4j.LoggerFactory

class TaskLog {
    var logId: Long = 0
    var robotId: Long = 0
    var taskId: Long = 0
    var taskNo: Long = 0
    var cmd: String? = null
    var statusCode: Int = 0
    var resultCode: Int = 0
    var createTime: String? = null
    var updateTime: String? = null
    var errMsg: String? = null
    var parentId: Long = 0
    var finalFlag: Boolean = false

    override fun toString(): String {
        return "TaskLog(logId=$logId, robotId=$robotId, taskId=$taskId, taskNo=$taskNo, cmd=$cmd, statusCode=$statusCode, resultCode=$resultCode, createTime=$createTime, updateTime=$updateTime, errMsg=$errMsg, parentId=$parentId, finalFlag=$finalFlag)"
    }

    companion object {
        val BASE = "/v1/local/rest/rcs/domain/TaskLog"
        private val logger = LoggerFactory.getLogger(TaskLog::class.java)

        /**
         * The guard only skips the logger call, because callers have already built the message
         * string, as save does with "save $it".
         */
        private fun log(msg: Any?) {
            if (logger.isInfoEnabled && msg != null) {
                logger.info("<${TaskLog::class.java.simpleName}> $msg")
            }
        }

        /**
         * Returns rowCount from the reply only when Helpers.isTrue accepts its ok entry. It
         * returns 0 when the api is null, the reply is null or the reply is not ok.
         */
        fun save(it: TaskLog): Int {
            log("save $it")
            val path = "${BASE}/save"
            MagicHelper.api?.get(path, mapOf("item" to it))?.let { result ->
                result as Map<*, *>
                if (Helpers.isTrue(result["ok"])) {
                    return result["rowCount"] as Int
                }
            }
            return 0
        }

        /**
         * The reply is discarded, so callers cannot tell whether the clean succeeded.
         */
        fun clean() {
            val path = "${BASE}/clean"
            MagicHelper.api?.get(path, mapOf<String, Any>())
        }
    }
}
