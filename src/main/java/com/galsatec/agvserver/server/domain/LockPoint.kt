/*
 * Represents a lock on a point and offers remote operations that lock, unlock, relock and test
 * groups of point ids by calling local REST endpoints through MagicHelper. Every range call
 * de-duplicates the ids into a fresh list, sends them with the locker name, and reports success
 * only when a reply comes back with a true ok flag. The single-point helpers wrap one id in a list
 * and delegate to the matching range call. The seconds value is only passed along, so what it does
 * to a lock is decided by the remote side.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import org.slf4j.LoggerFactory

// lockPoint
class LockPoint {
    /**
     * All fields are nullable strings, including the flag and both times, so they carry whatever
     * text the data source supplies without parsing.
     */
    var pointId: String? = null
    var locker: String? = null
    var lockFlag: String? = null
    var param1: String? = null
    var param2: String? = null
    var param3: String? = null
    var updateTime: String? = null
    var expireTime: String? = null


    override fun toString(): String {
        return "LockPoint(pointId=$pointId, locker=$locker, lockFlag=$lockFlag, param1=$param1, param2=$param2, param3=$param3, updateTime=$updateTime, expireTime=$expireTime)"
    }


    //////////////////////////////
    // APIs
    companion object {
        private val logger = LoggerFactory.getLogger(LockPoint::class.java)
        /**
         * Logs only when info level is on and the message is not null, tagging each line with the
         * class's simple name.
         */
        private fun log(msg: Any?) {
            if (logger.isInfoEnabled&& msg != null) {
                logger.info("<${LockPoint::class.java.simpleName}> $msg")
            }
        }
        /**
         * Asks the lockRange endpoint to lock the listed ids for locker with seconds; false covers
         * both a refused request and a null reply, so callers cannot tell them apart.
         */
        fun lockRange(idList: List<String>, locker: String, seconds: Int): Boolean {
            log("lockRange $locker $idList")
            val path = "/v1/local/rest/rcs/domain/LockPoint/lockRange"
            val list = arrayListOf<String>()
            // distinct keeps first occurrences in order, so [a, b, a] is sent as [a, b]; every
            // range method below builds its list the same way.
            list.addAll(idList.distinct())
            val params = mapOf<String,Any?>(
                "idList" to list,
                "locker" to locker,
                "seconds" to seconds,
            )
            val o = MagicHelper.api.get(path, params)
            if (o != null) {
                val it = o as Map<String, Any?>
                return Helpers.isTrue(it["ok"])
            }
            return false
        }

        /**
         * Not logged, unlike the other range calls, and the locker "-" is sent when none is given;
         * a null reply returns false, the same as the endpoint answering with a false ok flag.
         */
        fun anyLocked(idList: List<String>, locker: String = "-"): Boolean {
            val path = "/v1/local/rest/rcs/domain/LockPoint/anyLocked"
            val list = arrayListOf<String>()
            list.addAll(idList.distinct())
            val params = mapOf<String,Any?>(
                "idList" to list,
                "locker" to locker,
            )
            val o = MagicHelper.api.get(path, params)
            if (o != null) {
                val it = o as Map<String, Any?>
                return Helpers.isTrue(it["ok"])
            }
            return false
        }

        /**
         * Sends the listed ids and locker to the unlockRange endpoint, logged like lockRange and
         * with the same true-only-on-ok result.
         */
        fun unlockRange(idList: List<String>, locker: String): Boolean {
            log("unlockRange $locker $idList")
            val path = "/v1/local/rest/rcs/domain/LockPoint/unlockRange"
            val list = arrayListOf<String>()
            list.addAll(idList.distinct())
            val params = mapOf<String,Any?>(
                "idList" to list,
                "locker" to locker,
            )
            val o = MagicHelper.api.get(path, params)
            if (o != null) {
                val it = o as Map<String, Any?>
                return Helpers.isTrue(it["ok"])
            }
            return false
        }

        /**
         * Sends the listed ids and locker to the unlockOthers endpoint; which locks that releases
         * relative to these ids is decided remotely, and only the ok flag comes back.
         */
        fun unlockOthers(idList: List<String>, locker: String): Boolean {
            log("unlockOthers $locker $idList")
            val path = "/v1/local/rest/rcs/domain/LockPoint/unlockOthers"
            val list = arrayListOf<String>()
            list.addAll(idList.distinct())
            val params = mapOf<String,Any?>(
                "idList" to list,
                "locker" to locker,
            )
            val o = MagicHelper.api.get(path, params)
            if (o != null) {
                val it = o as Map<String, Any?>
                return Helpers.isTrue(it["ok"])
            }
            return false
        }

        /**
         * Sends both locker names and seconds in one request to relockRange, and logs old and new
         * names together so a handover can be traced.
         */
        fun relockRange(idList: List<String>, oldLocker: String, newLocker: String, seconds: Int): Boolean {
            log("relockRange old=$oldLocker new=$newLocker $idList")
            val path = "/v1/local/rest/rcs/domain/LockPoint/relockRange"
            val list = arrayListOf<String>()
            list.addAll(idList.distinct())
            val params = mapOf<String,Any?>(
                "idList" to list,
                "oldLocker" to oldLocker,
                "newLocker" to newLocker,
                "seconds" to seconds,
            )
            val o = MagicHelper.api.get(path, params)
            if (o != null) {
                val it = o as Map<String, Any?>
                return Helpers.isTrue(it["ok"])
            }
            return false
        }

        /**
         * Each single-point helper below wraps pointId in a one-element list and reuses its range
         * call, so it inherits that call's logging, endpoint and false-on-null-reply result.
         */
        fun unlock(pointId: String, locker: String): Boolean {
            return unlockRange(arrayListOf(pointId), locker)
        }
        fun lock(pointId: String, locker: String, seconds: Int): Boolean {
            return lockRange(arrayListOf(pointId), locker, seconds)
        }
        fun relock(pointId: String, oldLocker: String, newLocker: String, seconds: Int): Boolean {
            return relockRange(arrayListOf(pointId), oldLocker, newLocker, seconds)
        }

        fun unlockButOne(pointId: String, locker: String): Boolean {
            return unlockOthers(arrayListOf(pointId), locker)
        }

    }
}
