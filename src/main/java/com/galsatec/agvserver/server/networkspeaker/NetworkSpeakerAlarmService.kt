/*
 * Watches robots in every scene and asks network speakers over HTTP to announce faults. When
 * enabled, a repeating timer raises a tick event. The error check matches each robot's position to
 * a rule area, keeps a per-robot history of state samples in mStateLog, and flags a robot only
 * when every recent sample counts as a fault. The sender then throttles announcements per speaker
 * URL through mSpeakerLogs before posting a JSON request. Both caches are shared mutable state
 * inside this singleton.
 */
package com.galsatec.agvserver.server.networkspeaker

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule77NetworkSpeaker
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.galsatec.common.net.NetHelper
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.DoubleExtension.format
import com.galsatec.common.timer.TimerService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.net.URI
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.web.client.RestTemplate

object NetworkSpeakerAlarmService : ServiceBase() {
    fun log(method: String, msg: Any?) = InfluxLogger.log(
        InfluxTable.root, 0L, javaClass.simpleName,
        method, msg,
    )

    fun enabled() = RCSEnv.enabled(javaClass.simpleName)

    /**
     * Holds announcement history keyed by speaker URL. An entry is dropped after a day without
     * access, which also resets its throttling.
     */
    val mSpeakerLogs: Cache<String, SizeLimitedQueue<SpeakerLog>> = CacheBuilder
        .newBuilder()
        .expireAfterAccess(1, TimeUnit.DAYS)
        .build<String, SizeLimitedQueue<SpeakerLog>>()

    val mHttpClient: RestTemplate = RestTemplateBuilder()
        .setConnectTimeout(Duration.ofSeconds(2))
        .setReadTimeout(Duration.ofSeconds(3)).build()

    /**
     * Holds state-sample history keyed by robot id. The queue is shared by all rules that check
     * the same robot.
     */
    val mStateLog: Cache<Long, SizeLimitedQueue<StateLog>> = CacheBuilder
        .newBuilder()
        .expireAfterAccess(1, TimeUnit.DAYS)
        .build<Long, SizeLimitedQueue<StateLog>>()

    /**
     * Starts the timer only when the service is enabled. A failure in one tick is logged and does
     * not stop later ticks.
     */
    fun afterRunThen_100_toCheckEnabled() {
        val enabled = enabled()
        afterRunThen_100_toCheckEnabledLog("enabled: $enabled")
        if (!enabled) return
        TimerService.timer(30, Duration.ofSeconds(3).toMillis()) {
            runCatching { raise("afterTimerTicked") }.onFailure {
                afterRunThen_100_toCheckEnabledLog("WARNING ${it.message}")
            }
            true
        }
    }

    fun afterTimerTickedThen_100_toCheckError() {
        afterTimerTickedThen_100_toCheckErrorLog("begin")
        // Scenes with no rule items or no robots are skipped. A robot with no state, or with a
        // position outside every area, is skipped too.
        SceneModelService.all().forEach { scene ->
            val rules = Rule77NetworkSpeaker.cachedlist
                .bysceneid(scene.sceneid)
                .flatMap { it.items }
                .takeIf { it.isNotEmpty() } ?: return@forEach
            val robots = RobotLsmService.filter {
                it.info.sceneId == scene.sceneid
            }.takeIf { it.isNotEmpty() } ?: return@forEach
            rules.forEach { rule ->
                robots.sortedBy { it.robotId }.forEach { robot ->
                    val state = robot.robotstate() ?: return@forEach
                    val area = rule.hit(state.posX, state.posY)
                    if (area == null) {
                        afterTimerTickedThen_100_toCheckErrorLog(
                            "WARNING hits none area: ${
                                state.posX.format(3)
                            }, ${state.posY.format(3)}"
                        )
                        return@forEach
                    }

                    val errflag = getErrorState(robot, state, rule)
                    if (!errflag) return@forEach
                    // The hint names the vehicle number and the area it is in. The repeat limit in
                    // toSendSpeaker matches this exact text.
                    val hint = """${robot.info.no()}号车在${area.name}发生故障"""
                    rule.speakers.forEach { speaker ->
                        toSendSpeaker(rule, speaker, hint)
                    }
                }
            }
        }
    }

    /**
     * Returns true when at least filter_times samples fall inside the last filter_seconds and
     * every one of them is a fault. Example: with 10 s and 5 times, five samples all marked error
     * inside 10 s give true. A single healthy sample in that window gives false.
     */
    fun getErrorState(
        robot: SmartAgv2403,
        state: RobotState,
        rule: Rule77NetworkSpeaker.RuleItem,
    ): Boolean {
        val queue = mStateLog.get(robot.robotId) {
            SizeLimitedQueue(32)
        }
        // sample the robot state at most once per default timeout
        if (queue.tail().let { it == null || it.timeout() }) {
            queue.push(
                StateLog(
                    robot.robotId,
                    error = state.error(), notavailable = state.notavaiable(),
                    offline = robot.isOffline() || state.offline(),
                )
            )
        }
        val seconds_threshold = rule.filter_seconds
        val times_threshold = rule.filter_times
        val now = Helpers.nanos()
        val since = now - Duration.ofSeconds(seconds_threshold).toNanos()
        val items = queue.filter { it.timenanos >= since }
        // If filter_times is 0 or less, an empty window passes this check and all() on it is true.
        // In that case the method returns true with no samples.
        if (items.size >= times_threshold) {
            if (items.all {
                    // Not-available and offline count as faults only when the rule opts in. An
                    // error always counts.
                    it.error || (rule.na_is_error && it.notavailable) ||
                            (rule.of_is_error && it.offline)
                }) {
                return true
            }
        }
        return false
    }

    /**
     * Each rejection or failure is logged rather than thrown. A null or blank hint and a null URL
     * stop the send before any history is touched.
     */
    fun toSendSpeaker(
        rule: Rule77NetworkSpeaker.RuleItem,
        speaker: Rule77NetworkSpeaker.SpeakerConfig, hint: String?
    ) {
        toSendSpeakerLog(speaker, hint, "begin")
        if (hint.isNullOrBlank()) {
            toSendSpeakerLog(speaker, hint, "return hint.isNullOrBlank")
            return
        }
        val url = speaker.url ?: run {
            toSendSpeakerLog(speaker, hint, "WARNING url is null")
            return
        }
        val logs = mSpeakerLogs.get(url) {
            SizeLimitedQueue(128)
        }
        // The interval applies to any hint on this URL and is clamped. Example: a setting of 2
        // becomes 5 s.
        val interval_duration = rule.interval_seconds
            .coerceIn(5L..300L).let { Duration.ofSeconds(it) }
        val log = logs.tail()
        if (log != null) {
            if (!log.expired(interval_duration)) {
                toSendSpeakerLog(speaker, hint, "return interval limit")
                return
            }
        }
        // The repeat window applies only to identical hint text and is clamped to 30–3600 s.
        val repeat_duration = rule.repeat_seconds
            .coerceIn(30L..3600L).let { Duration.ofSeconds(it) }
        logs.lastOrNull { it.hint == hint }?.run {
            if (!this.expired(repeat_duration)) {
                toSendSpeakerLog(speaker, hint, "return repeat limit")
                return
            }
        }

        // The entry is pushed before the send. Unreachable hosts and HTTP failures still count
        // toward both limits.
        logs.push(SpeakerLog(hint))
        val request = SpeakerRequest().fill(hint, speaker)

        runCatching {
            // A URL without a host throws here. runCatching catches it and logs it as a warning.
            val host = URI.create(url).host!!
            if (!NetHelper.reachable(host)) {
                toSendSpeakerLog(speaker, hint, "WARNING host unreachable: $host")
                return
            }
            val response = doHttpPost(url, request)
            toSendSpeakerLog(speaker, hint, "response=$response")
        }.onFailure {
            toSendSpeakerLog(speaker, hint, "WARNING ${it.message}")
        }

    }

    fun doHttpPost(
        url: String, body: Any,
        headers: Map<String, String> = emptyMap(),
    ): String? {
        val json = GsonLib.toJson(body)
        // Inside this initializer, headers still refers to the parameter. Content-Type is set
        // last, so it overrides any value the caller passed.
        val headers = HttpHeaders().apply {
            headers.forEach { (k, v) ->
                set(k, v)
            }
            contentType = MediaType.APPLICATION_JSON
        }
        val request = HttpEntity<String>(json, headers)
        return mHttpClient.postForObject(url, request, String::class.java)
    }

    data class SpeakerLog(
        val hint: String,
        val timenanos: Long = Helpers.nanos(),
    ) {
        /**
         * The comparison is strict. An entry exactly one duration old is not yet expired.
         */
        fun expired(duration: Duration) = Helpers.nanos() - timenanos > duration.toNanos()
    }

    data class StateLog(
        val robotid: Long,
        val timenanos: Long = Helpers.nanos(),
        val error: Boolean = false,
        val notavailable: Boolean = false,
        val offline: Boolean = false,
    ) {
        /**
         * Uses the same strict comparison as SpeakerLog.expired, with a default of one second.
         */
        fun timeout(duration: Duration = gDefaultTimeout) =
            Helpers.nanos() - timenanos > duration.toNanos()

        companion object {
            val gDefaultTimeout: Duration = Duration.ofSeconds(1)
        }
    }

    private fun afterRunThen_100_toCheckEnabledLog(msg: Any?) = log("toCheckEnabled", msg)
    private fun afterTimerTickedThen_100_toCheckErrorLog(msg: Any?) =
        log("toCheckError", msg)

    private fun toSendSpeakerLog(
        speaker: Rule77NetworkSpeaker.SpeakerConfig, hint: String?, msg: Any?,
    ) = log("toSendSpeaker speaker=${speaker.url} hint=${hint}", msg)
}
