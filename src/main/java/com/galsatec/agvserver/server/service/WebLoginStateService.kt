/*
 * Keeps web login sessions in Redis. Each login event becomes a state object, which is stored as
 * JSON under every key it yields, with an expiry of the configured number of days. Lookups by
 * session read the state back and discard blank, non-JSON or expired values. run raises afterRun
 * only on its first call. The afterRunThen_ methods register the object with MagicHelper and hook
 * handleWebLoginEvent to the event bus.
 */
package com.galsatec.agvserver.server.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.WebLoginEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.state.WebLoginState
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.isJson
import java.util.concurrent.TimeUnit

object WebLoginStateService : Runnable {
    private fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.root, 0L,
        javaClass.simpleName, method, msg);

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args);
    }

    private var bRunFlag = false;
    override fun run() {
        // Later calls return at once, so afterRun is raised a single time.
        if (bRunFlag) return;
        bRunFlag = true;

        raise("afterRun");
    }

    fun afterRunThen_RegisterToMagicHelper() {
        MagicHelper.beans[this.javaClass.simpleName] = this;
    }

    internal fun handleWebLoginEvent(e: WebLoginEvent) {
        fun _log(msg: Any?) = log("handleWebLoginEvent", msg);

        val o = WebLoginState();
        o.session = e.session;
        o.secret = e.secret;
        o.userId = e.userId;
        o.userName = e.userName;

        _log(o);

        // Serialization or Redis failures are logged rather than rethrown. If no Redis instance
        // exists, nothing is written.
        kotlin.runCatching {
            val j = o.toJson();
            // Every key gets the same JSON and the same expiry.
            for (k in o.keys()) {
                RedisService.instance()?.setex(k, j, iLoginExpireSeconds);
            }
        }.onFailure {
            _log(it.message);
            _log(it.stackTraceToString());
        }
    }

    fun afterRunThen_HookEvents() {
        EventBusService.hook(WebLoginEvent::class) { WebLoginStateService.handleWebLoginEvent(it) }
    }

    fun getLoginState(session: String?): WebLoginState? {
        fun _log(msg: Any?) = log("getLoginState", msg);

        val k = WebLoginState.keyOf(session);

        kotlin.runCatching {
            val j = RedisService.instance()?.get(k);
            if (j.isNullOrBlank()) {
                _log("state string is null");
                null
            } else if (!isJson(j)) {
                _log("invalid state string");
                // Deletes the malformed value so later lookups do not parse it again.
                RedisService.instance()?.del(k);
                null
            } else {
                MagicHelper.gson.fromJson(j, WebLoginState::class.java)
            }
        }.onFailure {
            _log(it.message);
            _log(it.stackTraceToString());
            // Any exception makes the whole lookup return null.
            return null;
        }.getOrNull().let {
            if (it == null) return null;
            // An expired state yields null but stays in Redis until its own expiry removes it.
            if (it.expired()) {
                _log("session expired: ${it}");
                return null;
            }
            return it;
        }
    }

    /**
     * Example: a setting of 7 days gives 604800 seconds.
     */
    val iLoginExpireSeconds = TimeUnit.DAYS.toSeconds(RCSEnv.RCS_WEB_SESSION_EXPIRE_DAYS.toLong()).toInt();
}
