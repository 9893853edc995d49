/*
 * Connects the in-process GlobalEventBus to Redis topics through Redisson, brought up in stages.
 * The enabled flag is checked first. When it is set, a timer probes Redis until one probe call
 * succeeds and then raises "afterRedisOnline". After that, two independent timers build the
 * publisher for outbound message classes and the consumer for inbound ones. Incoming messages are
 * raised back onto GlobalEventBus by their class, and PublishRequest events from the bus go out
 * through the publisher. The public methods' name prefixes match the strings handed to raise
 * ("afterenabled", "afterRedisOnline"), and the publisher and consumer fields are the shared state
 * filled in once their timers succeed.
 */
package com.galsatec.agvserver.server.pubsub.client

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.model.autogate.AutogateActionNotify
import com.galsatec.agvserver.server.pubsub.model.autogate.AutogateStatusResult
import com.galsatec.agvserver.server.pubsub.model.box.BoxReleasedNotify
import com.galsatec.agvserver.server.pubsub.model.box.BoxReleasedNotifyResult
import com.galsatec.agvserver.server.pubsub.model.box.BoxStatusNotify
import com.galsatec.agvserver.server.pubsub.model.box.BoxStatusNotifyResult
import com.galsatec.agvserver.server.pubsub.model.box.BoxTakenNotify
import com.galsatec.agvserver.server.pubsub.model.box.BoxTakenNotifyResult
import com.galsatec.agvserver.server.pubsub.model.continuing.ContinuingOrderNotifyResult
import com.galsatec.agvserver.server.pubsub.model.lift.LiftCallNotify
import com.galsatec.agvserver.server.pubsub.model.lift.LiftCallNotifyResult
import com.galsatec.agvserver.server.pubsub.model.orders.OrderAppendBoxNotify
import com.galsatec.agvserver.server.pubsub.model.orders.OrderCompleteNotify
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingDoneNotify
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingDoneNotifyResult
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingReadyNotify
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingRequest
import com.galsatec.agvserver.server.pubsub.model.putting.PuttingRequestResult
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorDisabledNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorOpenedNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorRequestOpenNotify
import com.galsatec.agvserver.server.pubsub.model.safedoor.SafedoorSceneStoppedNotify
import com.galsatec.agvserver.server.pubsub.model.taking.TakingDoneNotify
import com.galsatec.agvserver.server.pubsub.model.taking.TakingDoneNotifyResult
import com.galsatec.agvserver.server.pubsub.model.taking.TakingReadyNotify
import com.galsatec.agvserver.server.pubsub.model.taking.TakingRequest
import com.galsatec.agvserver.server.pubsub.model.taking.TakingRequestResult
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.redisson.RedissonTopicConsumer
import com.galsatec.common.redisson.RedissonTopicPublisher
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import org.springframework.data.redis.core.StringRedisTemplate
import java.time.Duration
import java.util.concurrent.TimeUnit

object RedissonPubsubService : ServiceBase() {

    /**
     * Sends every log line of this object to the pubsub Influx table under this class's simple
     * name, with method naming the stage and msg defaulting to "begin".
     */
    private fun info(method: String, msg: Any? = "begin") {
        InfluxLogger.log(InfluxTable.pubsub, -1, javaClass.simpleName, method, msg)
    }

    /**
     * Stays null until toInitPublisher succeeds, and handlePublishRequest reads it through a safe
     * call.
     */
    private var publisher: RedissonTopicPublisher? = null

    /**
     * Reassigned at the start of every toInitConsumer attempt and holds the listeners for the
     * inbound topics.
     */
    private var consumer: RedissonTopicConsumer? = null

    /**
     * Reads RCSEnv.REDISSON_PUBSUB_ENABLED and logs it, then raises "afterenabled" only when it is
     * true; when it is false, nothing is raised from here.
     */
    fun afterrunthen_100_checkenabled() {
        val enabled = RCSEnv.REDISSON_PUBSUB_ENABLED
        afterrunthen_100_checkenabled_log("enabled?=$enabled")
        if (enabled) raise("afterenabled")
    }

    private fun afterrunthen_100_checkenabled_log(msg: Any?) {
        info("afterrunthen_100_checkenabled", msg)
    }

    fun afterEnabledThen_100_toDetectRedisOnline() {
        // The first probe runs after 3 s (3000 ms), and the same 3000 ms passes between retries.
        val gDelayMillis = Duration.ofSeconds(3).toMillis()
        val gRetryMillis = gDelayMillis
        TimerService.timer(gDelayMillis, gRetryMillis) {
            // The lambda yields true after an exception or a missing bean and false once the probe
            // returns; only the false path raises "afterRedisOnline", so that stage fires after
            // Redis has answered once.
            val r = kotlin.runCatching {
                // A missing StringRedisTemplate bean turns the result into false, which lands in
                // the "not ready" branch rather than the exception branch.
                val rd = ContextService.getBean(StringRedisTemplate::class.java) ?: return@runCatching false
                // The probe key expires after one second and the setIfAbsent result is ignored, so
                // any call that does not throw counts as Redis being online.
                rd.opsForValue().setIfAbsent("${this::class.java.simpleName}:toDetectRedisOnline", "1", 1, TimeUnit.SECONDS)
                true
            }
            when {
                r.isFailure -> {
                    afterEnabledThen_100_toDetectRedisOnline_log("WARNING ${r.exceptionOrNull()?.message}")
                    true
                }

                r.getOrNull() == true -> {
                    afterEnabledThen_100_toDetectRedisOnline_log("redis is online")
                    raise("afterRedisOnline")
                    false
                }

                else -> {
                    afterEnabledThen_100_toDetectRedisOnline_log("WARNING redis is not ready")
                    true
                }
            }
        }
    }

    private fun afterEnabledThen_100_toDetectRedisOnline_log(msg: Any?) {
        info("toDetectRedisOnline", msg)
    }

    fun afterRedisOnlineThen_100_toInitPublisher() {
        // Waits 1 s before the first attempt and 3 s between retries; a thrown exception is logged
        // and answered with true, and success with false.
        val gDelayMillis = Duration.ofSeconds(1).toMillis()
        val gRetryMillis = Duration.ofSeconds(3).toMillis()
        TimerService.timer(gDelayMillis, gRetryMillis) {
            val r = kotlin.runCatching { toInitPublisher();true }
            when {
                r.isFailure -> {
                    afterRedisOnlineThen_100_toInitPublisher_log("WARNING ${r.exceptionOrNull()?.message}")
                    true
                }

                else -> r.isFailure
            }

        }
    }

    private fun afterRedisOnlineThen_100_toInitPublisher_log(msg: Any?) {
        info("toInitPublisher", msg)
    }

    private fun toInitPublisher() {
        // Outbound message classes that the publisher is built for.
        val topiclist = listOf<Class<*>>(
            BoxReleasedNotify::class.java,
            BoxStatusNotify::class.java,
            BoxTakenNotify::class.java,
            // 放货完成通知
            PuttingDoneNotify::class.java,
            // 放货请求
            PuttingRequest::class.java,
            // 取料完成通知
            TakingDoneNotify::class.java,
            // 取料请求
            TakingRequest::class.java,
            // 安全门
            SafedoorDisabledNotify::class.java,
            // 安全门
            SafedoorSceneStoppedNotify::class.java,
            // 自动门
            AutogateActionNotify::class.java,
            // 电梯
            LiftCallNotify::class.java,
        )
        // These two settings appear only in the log line below; the publisher constructor receives
        // just the topic list.
        val redissonClientId = RCSEnv.REDISSON_CLIENT_ID
        val pubsubClientGroup = RCSEnv.PUBSUB_CLIENT_GROUP
        afterRedisOnlineThen_100_toInitPublisher_log("clientid=$redissonClientId clientgroup=$pubsubClientGroup topiclist=${
            topiclist.map { it.simpleName }
        }")
        // Until this assignment, handlePublishRequest finds publisher null, so a request is logged
        // but not sent.
        publisher = RedissonTopicPublisher(topiclist = topiclist)
    }

    /**
     * Uses the same 1 s / 3 s timing as the publisher timer; the two timers run independently, so
     * neither waits for the other.
     */
    fun afterRedisOnlineThen_200_toInitConsumer() {
        val gDelayMillis = Duration.ofSeconds(1).toMillis()
        val gRetryMillis = Duration.ofSeconds(3).toMillis()
        TimerService.timer(gDelayMillis, gRetryMillis) {
            val r = kotlin.runCatching { toInitConsumer();true }
            when {
                r.isFailure -> {
                    afterRedisOnlineThen_200_toInitConsumer_log("WARNING ${r.exceptionOrNull()?.message}")
                    true
                }

                else -> r.isFailure
            }

        }
    }

    private fun afterRedisOnlineThen_200_toInitConsumer_log(msg: Any?) {
        info("toInitConsumer", msg)
    }

    private fun toInitConsumer() {
        // Each attempt builds a fresh consumer, so a retry after a failure registers every topic
        // again on a new instance.
        consumer = RedissonTopicConsumer()
        // Inbound message classes, each getting its own listener below.
        val topiclist = listOf<Class<*>>(
            BoxReleasedNotifyResult::class.java,
            BoxStatusNotifyResult::class.java,
            BoxTakenNotifyResult::class.java,
            OrderAppendBoxNotify::class.java,
            OrderCompleteNotify::class.java,
            PuttingDoneNotifyResult::class.java,
            PuttingReadyNotify::class.java,
            PuttingRequestResult::class.java,
            TakingDoneNotifyResult::class.java,
            TakingReadyNotify::class.java,
            TakingRequestResult::class.java,
            ContinuingOrderNotifyResult::class.java,
            // 安全门
            SafedoorOpenedNotify::class.java,
            SafedoorRequestOpenNotify::class.java,
            // 自动门
            AutogateStatusResult::class.java,
            // 电梯
            LiftCallNotifyResult::class.java
        )
        afterRedisOnlineThen_200_toInitConsumer_log("topiclist=${
            topiclist.map { it.simpleName }
        }")
        for (topicClass in topiclist) {
            // Each received object is logged and re-raised on GlobalEventBus unchanged, so flow
            // modules subscribe by its class; consumer!! holds because it was assigned just above.
            consumer!!.beginlistening(topicClass = topicClass) { notify ->
                afterRedisOnlineThen_200_toInitConsumer_log("notify=$notify")
                // 触发事件给到各自的流程模块
                GlobalEventBus.raise(notify)
            }
        }
    }

    /**
     * Named for the "afterenabled" stage, so the hook exists before Redis is confirmed online and
     * can receive PublishRequest events while publisher is still null.
     */
    fun afterenabledthen_200_hookevents() {
        GlobalEventBus.hook(PublishRequest::class) { handlePublishRequest(it) }
    }

    /**
     * Logs the whole request but forwards only the unwrapped msg to the publisher.
     */
    private fun handlePublishRequest(request: PublishRequest) {
        handlePublishRequest_log(request)
        publisher?.publish(request.msg)
    }

    private fun handlePublishRequest_log(msg: Any?) {
        info("handlePublishRequest", msg)
    }
}
