/*
 * Record of one web login, identified by its session: keys returns a single key built by keyOf
 * from the session, toJson serializes the whole object with Gson, and expired measures the time
 * since loginTime against WebLoginStateService.iLoginExpireSeconds.
 */
package com.galsatec.agvserver.server.state

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.service.WebLoginStateService
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

class WebLoginState : IStateful {
    companion object {
        /**
         * A null id still yields a key, for example "WebLoginState:null", so an unset session maps
         * to one shared key.
         */
        fun keyOf(id: Any?): String {
            return WebLoginState::class.java.simpleName + ":" + id
        }
    }

    var userId: Long = 0

    var userName: String? = null

    var session: String? = null
    var secret: String? = null
    /**
     * Set when the object is constructed, in the same millisecond clock that expired reads through
     * Helpers.now.
     */
    var loginTime: Long = Helpers.now()

    override fun toString(): String {
        return "WebLoginState(userId=$userId, userName=$userName, session=$session, secret=$secret)"
    }

    override fun toJson(): String {
        return MagicHelper.gson.toJson(this)
    }

    override fun keys(): List<String> {
        return listOf(keyOf(session))
    }

    fun expired(): Boolean {
        val diff = Helpers.now() - this.loginTime
        // The comparison is >=, so with iLoginExpireSeconds at 1800 a login exactly 1,800,000 ms
        // old already counts as expired.
        var b = diff >= TimeUnit.SECONDS.toMillis(WebLoginStateService.iLoginExpireSeconds.toLong())
        return b
    }
}
