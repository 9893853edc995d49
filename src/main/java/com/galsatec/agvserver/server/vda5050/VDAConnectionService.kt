/*
 * Keeps one MQTT client connected to the VDA 5050 broker, subscribes to the configured state and
 * connection uplink topics, turns each accepted message into a VDAMsgReceivedEvent, and publishes
 * outbound messages. run starts everything once: it raises afterRun, then starts an asynchronous
 * connect, a daemon thread that writes inbound bodies to Influx, and a 2-second watchdog timer.
 * handleMessage fills per-serial timestamp maps that the watchdog ticks and
 * getLastConnectionAgeSecForRobot read. Connection loss, failed connects and the watchdog all go
 * through scheduleReconnect, and the isConnecting and reconnectPending flags keep connect attempts
 * to one at a time.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.VDAMsgReceivedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.threading.AsyncService
import com.galsatec.common.timer.TimerService
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.ranges.coerceIn

/** VDA5050 MQTT：连接、订阅与上行消息解析。 */
object VDAConnectionService : Runnable {

    /** 保证 [run] 只执行一次。 */
    private val runflag = AtomicBoolean(false)

    /** 保证 [afterRunThen_100_toHookEvents] 只执行一次。 */
    private val mqttLifecycleStarted = AtomicBoolean(false)

    /**
     * toConnectMqttSync sets this only after both connect and subscribe succeed, and connection
     * loss or a failed attempt sets it back to null; readers copy it into a local before checking
     * isConnected.
     */
    private var mqttClient: MqttClient? = null

    /**
     * Read once when the object initialises; the second argument of each Vda5050Env call is its
     * default.
     */
    private val brokerUrl =
        Vda5050Env.requireNonBlank("VDA5050_MQTT_BROKER_URL", "tcp://172.17.0.1:1883")
    private val clientId =
        Vda5050Env.requireNonBlank("VDA5050_MQTT_CLIENT_ID", "default-vda-mqtt-client")

    /**
     * The username is trimmed but the password is not, so spaces around the password are kept.
     */
    private val username = Vda5050Env.requirePresent("VDA5050_MQTT_USERNAME", "admin").trim()

    private val password = Vda5050Env.requirePresent("VDA5050_MQTT_PASSWORD", "YOUR_MQTT_PASSWORD")

    /**
     * Clamped to 5..600 seconds; for example a configured 1 becomes 5 and 3600 becomes 600.
     */
    private val mqttKeepAliveSec =
        Vda5050Env.requirePositiveLong("VDA5050_MQTT_KEEPALIVE_SEC", "10").toInt().coerceIn(5, 600)

    private val topicPrefix = Vda5050Env.mqttTopicPrefix()

    /**
     * Concurrent sets, because the connect thread, the watchdog timer and the Paho connectionLost
     * callback all change them.
     */
    private val subscribedConnectionTopics: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val subscribedStateTopics: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * isConnecting is true while a toConnectMqttSync call is running; reconnectPending is true
     * while a delayed reconnect is waiting to fire.
     */
    private val isConnecting = AtomicBoolean(false)
    private val reconnectPending = AtomicBoolean(false)
    private const val reconnectDelaySec = 10L

    /** 每个 serialNumber 最近一次收到 state/connection 上行的墙钟时间，供异步 watchdog 比对。 */
    private val lastStateMqttWallMillisBySerial = ConcurrentHashMap<String, Long>()
    /**
     * Also read by getLastConnectionAgeSecForRobot; neither map is cleared on reconnect, so a
     * serial seen before a reconnect still counts as seen.
     */
    private val lastConnectionMqttWallMillisBySerial = ConcurrentHashMap<String, Long>()

    /** serialNumber -> manufacturer，供 watchdog 反查 robotId。 */
    private val serialToManufacturer = ConcurrentHashMap<String, String>()

    /** serialNumber -> 最近一次记录「state 超过 [stateMqttStaleWarnAfterSec]」的时刻，用于节流。 */
    private val lastStateStaleInfluxWallMillisBySerial = ConcurrentHashMap<String, Long>()

    /** serialNumber -> 最近一次记录「connection 超过 [connectionMqttStaleWarnAfterSec]」的时刻，用于节流。 */
    private val lastConnectionStaleInfluxWallMillisBySerial = ConcurrentHashMap<String, Long>()

    /**
     * A serial counts as stale after 5 s without state or 10 s without connection, and is marked
     * at most once per 300 s for each kind.
     */
    private const val stateMqttStaleWarnAfterSec = 5L
    private const val stateMqttStaleLogMinIntervalSec = 300L
    private const val connectionMqttStaleWarnAfterSec = 10L
    private const val connectionMqttStaleLogMinIntervalSec = 300L

    /** 最近一次 MQTT 连接建立成功的墙钟（统一作为 state/connection watchdog 的启动参考）。 */
    @Volatile
    private var mqttLastConnectedWallMillis: Long = 0L

    /** 已标记过「从未收到 state」的 robotId，每次连接建立后清空。 */
    private val neverStateWarnedRobotIds: MutableSet<Long> =
        Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /** 已标记过「从未收到 connection」的 robotId，每次连接建立后清空。 */
    private val neverConnectionWarnedRobotIds: MutableSet<Long> =
        Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /** MQTT 连接建立后的宽限期，过后才判断「从未收到」。 */
    private const val mqttNeverSeenGraceAfterConnectSec = 90L

    /** watchdog 定时周期（秒）。 */
    private const val mqttWatchdogTickSec = 2L

    /**
     * 入站日志单条最大长度，超出部分截断。
     * 低于此长度整包写入。
     */
    private const val mqttInboundLogMax = 8000

    /** 单消费者写 Influx；入队非阻塞，满则丢弃避免积压（业务仍走同步 EventBus）。 */
    private val inboundLogQueueCapacity =
        Vda5050Env.requirePositiveLong("VDA5050_INBOUND_LOG_QUEUE", "512").toInt().coerceIn(32, 100_000)
    /**
     * Bounded buffer between handleMessage (producer) and the single vda-inbound-log thread
     * (consumer); capacity defaults to 512 and is clamped to 32..100000.
     */
    private val inboundLogQueue = ArrayBlockingQueue<InboundLogJob>(inboundLogQueueCapacity)
    private val inboundLogWorkerStarted = AtomicBoolean(false)
    /**
     * Counts every log entry lost to a full queue since startup; never reset.
     */
    private val inboundLogDroppedTotal = AtomicLong(0L)

    /**
     * Wall time of the last drop hint, used to allow at most one hint per 10 s.
     */
    private val inboundLogDropHintLastWallMs = AtomicLong(0L)

    /** Paho 客户端未连接时的 reason code。 */
    private const val MQTT_REASON_CLIENT_NOT_CONNECTED = 32104

    /**
     * 直接丢弃的入站消息类型：不写入站日志，也不派发事件。
     */
    private val mqttInboundDropMessageTypes = setOf(
        "visualization",
        "factsheet",
    )

    /**
     * 白名单：仅这些 [VDAMsgReceivedEvent.messageType] 会入队入站日志并 `EventBusService.raise`。
     * 其余类型整段丢弃。
     */
    private val mqttInboundAcceptedMessageTypes = setOf(
        "state",
        "connection",
    )

    /**
     * bodyForLog is already truncated when the job is created.
     */
    private data class InboundLogJob(
        val messageType: String,
        val bodyForLog: String,
    )

    /**
     * Counts as "not connected" if the reason code is 32104, or the message contains that code or
     * "not connected" in any case; a null error yields false.
     */
    private fun isMqttPahoClientNotConnected(error: Throwable?): Boolean {
        val raw = error?.message?.trim().orEmpty()
        val code = (error as? MqttException)?.reasonCode
        return code == MQTT_REASON_CLIENT_NOT_CONNECTED ||
            raw.contains("32104", ignoreCase = true) ||
            raw.contains("not connected", ignoreCase = true)
    }

    private val mqttCallback = object : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            // Closes and drops the dead client and clears both subscription sets, so the next
            // successful connect subscribes every topic again. With a clean session the broker
            // does not keep the old subscriptions.
            log("connectionLost", "连接已断开：${cause?.message}")
            closeClientQuietly(mqttClient)
            mqttClient = null
            subscribedConnectionTopics.clear()
            subscribedStateTopics.clear()
            scheduleReconnect("connectionLost")
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            try {
                // Every exception is swallowed, because in Paho an exception thrown from
                // messageArrived shuts the client down.
                handleMessage(topic, message)
            } catch (_: Exception) {
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken) = Unit
    }

    /**
     * For example, a 10000-character payload becomes its first 8000 characters plus "...
     * [truncated len=10000]"; a payload of exactly 8000 characters is kept whole.
     */
    private fun truncateInboundJsonIfNeeded(payload: String): String =
        if (payload.length > mqttInboundLogMax)
            payload.take(mqttInboundLogMax) +
                "... [truncated len=" + payload.length + "]"
        else
            payload

    private fun ensureInboundLogWorker() {
        // Only the caller that wins the compare-and-set starts the thread, so concurrent calls
        // from startup and handleMessage cannot create two consumers.
        if (!inboundLogWorkerStarted.compareAndSet(false, true)) return
        // Blocks on take; an interrupt restores the flag and ends the loop, while any other failed
        // write is ignored so the consumer keeps running. As a daemon thread it does not keep the
        // JVM alive.
        Thread({
            while (true) {
                try {
                    val job = inboundLogQueue.take()
                    logVdaRoot(
                        Vda5050LogMethod.inbound(job.messageType, "mqttBody"),
                        "本帧完整内容 json=" + job.bodyForLog,
                    )
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                } catch (_: Exception) {
                }
            }
        }, "vda-inbound-log").apply { isDaemon = true }.start()
        log(
            "inboundLogWorker",
            "OK queueCapacity=" + inboundLogQueueCapacity + " dropWhenFull=true (业务仍同步)",
        )
    }

    /**
     * 非阻塞入队：消费者只写库；队列满则丢弃日志（业务仍同步 raise）。
     */
    private fun enqueueInboundMqttBodyLog(messageType: String, payload: String) {
        ensureInboundLogWorker()
        val job = InboundLogJob(messageType, truncateInboundJsonIfNeeded(payload))
        // offer never blocks, so the Paho callback thread never waits on Influx; when the queue is
        // full, only the log entry is lost.
        if (inboundLogQueue.offer(job)) return
        val dropped = inboundLogDroppedTotal.incrementAndGet()
        val now = Helpers.now()
        val last = inboundLogDropHintLastWallMs.get()
        // Only the thread whose compare-and-set from the value it read succeeds writes the hint.
        // For example, with drops at 0 s, 3 s and 12 s, hints are written at 0 s and 12 s.
        if (now - last >= TimeUnit.SECONDS.toMillis(10) &&
            inboundLogDropHintLastWallMs.compareAndSet(last, now)
        ) {
            log(
                "inboundLogDropped",
                "队列已满，丢弃入站日志（业务未丢）累计丢弃=" + dropped +
                    " queueCapacity=" + inboundLogQueueCapacity,
            )
        }
    }

    /**
     * Adds the "VDAConnection." prefix to the method through Vda5050LogMethod.q; logVdaRoot below
     * passes the method unchanged.
     */
    fun log(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.vda, 0, javaClass.simpleName, Vda5050LogMethod.q("VDAConnection.", method), msg)
    }

    private fun logVdaRoot(method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.vda, 0, javaClass.simpleName, method, msg)
    }

    /**
     * Raises a named event with this object as the source, for example "afterRun" and
     * "afterMqttConnected".
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // Any later call returns here, even when the first call stopped early because VDA5050 is
        // disabled.
        if (!runflag.compareAndSet(false, true)) return

        if (!RCSEnv.RCS_ENABLED_VDA5050) {
            log("run", "WARNING RCS_ENABLED_VDA5050=false")
            return
        }
        log("run", "VDA5050 MQTT 启动 broker=" + brokerUrl + " prefix=" + topicPrefix)
        // A failing afterRun handler is logged with up to 1200 characters of stack trace, and
        // startup continues.
        runCatching {
            raise("afterRun")
        }.onFailure { ex ->
            log(
                "run",
                "raise(afterRun) 异常: ${ex.message} " +
                    ex.stackTraceToString().take(1200),
            )
        }
        // 若 afterRun 里的 raise 已抢先进入 100（同步连接），此处勿再派发，避免重复 100。
        if (!mqttLifecycleStarted.get()) {
            // The compare-and-set inside still guards against a race between this check and a
            // handler that starts the lifecycle.
            afterRunThen_100_toHookEvents()
        }
    }

    /** 启动 MQTT 连接、入站日志线程与 watchdog 定时器（只执行一次）。 */
    fun afterRunThen_100_toHookEvents() {
        if (!mqttLifecycleStarted.compareAndSet(false, true)) return

        // Runs the connect on the shared pool, so run is not blocked for the 30 s connection
        // timeout.
        AsyncService.gCachedThreadPool.submit {
            toConnectMqttSync()
        }

        ensureInboundLogWorker()

        // Every 2 s the staleness and never-seen checks run first, then the reconnect check, then
        // the subscription sync. Each check returns early when there is no connected client.
        TimerService.timer(TimeUnit.SECONDS.toMillis(mqttWatchdogTickSec)) {
            tickStateMqttStaleWatchdog()
            tickConnectionMqttStaleWatchdog()
            tickStateMqttNeverSeenForVdaRobots()
            tickConnectionMqttNeverSeenForVdaRobots()
            ensureMqttConnectedOrScheduleReconnect()
            syncUplinkSubscriptionsIfConnected()
            true
        }
    }

    /**
     * MQTT 未连上且连接线程空闲、无待重连计时器时，补一次重连计时。
     */
    private fun ensureMqttConnectedOrScheduleReconnect() {
        val c = mqttClient
        // A reconnect is needed only when the client is missing or disconnected and no connect is
        // running. scheduleReconnect checks the pending flag again with a compare-and-set, so the
        // check below only avoids a needless call.
        val shouldReconnect = c?.isConnected != true && !isConnecting.get()
        if (!shouldReconnect) return
        if (reconnectPending.get()) return
        scheduleReconnect("watchdog")
    }

    private fun mqttConnectOptions(): MqttConnectOptions =
        MqttConnectOptions().apply {
            userName = username
            password = this@VDAConnectionService.password.toCharArray()
            isCleanSession = true
            // Paho's automatic reconnect is off because scheduleReconnect handles reconnection. A
            // clean session means the broker keeps no subscriptions, so they are sent again after
            // each connect.
            isAutomaticReconnect = false
            connectionTimeout = 30
            keepAliveInterval = mqttKeepAliveSec
            maxInflight = 100
        }

    private fun closeClientQuietly(c: MqttClient?) {
        if (c == null) return
        // Each step has its own runCatching, so a failed disconnect still leads to close, and
        // nothing here throws.
        runCatching { if (c.isConnected) c.disconnect() }
        runCatching { c.close() }
    }

    private fun scheduleReconnect(reason: String) {
        // Only one delayed reconnect can be pending; calls made during the 10 s wait are ignored.
        if (!reconnectPending.compareAndSet(false, true)) return
        log("scheduleReconnect", "$reason ${reconnectDelaySec}s 后重连 broker=$brokerUrl")
        TimerService.delay(TimeUnit.SECONDS.toMillis(reconnectDelaySec)) {
            // The flag is cleared before the connect is submitted, so a failure in that attempt
            // can schedule the next one.
            reconnectPending.set(false)
            AsyncService.gCachedThreadPool.submit { toConnectMqttSync() }
        }
    }

    fun toConnectMqttSync() {
        // If another connect is already running, the call returns at once and does not queue.
        if (!isConnecting.compareAndSet(false, true)) return
        try {
            // This early return still reaches finally, which resets isConnecting.
            if (mqttClient?.isConnected == true) return
            closeClientQuietly(mqttClient)
            mqttClient = null
            // A new client is created for each attempt with the same clientId, and
            // MemoryPersistence keeps in-flight state in memory only.
            val client = MqttClient(brokerUrl, clientId, MemoryPersistence())
            client.setCallback(mqttCallback)
            try {
                client.connect(mqttConnectOptions())
            } catch (connEx: Exception) {
                closeClientQuietly(client)
                throw connEx
            }
            // Clearing the sets first makes syncTopicList subscribe every desired topic on the
            // fresh client.
            subscribedConnectionTopics.clear()
            subscribedStateTopics.clear()
            try {
                // A single subscribe failure is absorbed inside syncTopicList and left out of the
                // set for the watchdog to retry; only an exception that escapes syncTopicList
                // aborts the connect.
                syncUplinkSubscriptions(client)
            } catch (subEx: Exception) {
                closeClientQuietly(client)
                throw subEx
            }
            // The client becomes visible to publish and to the watchdog only after it is fully
            // connected and subscribed.
            mqttClient = client
            // This time starts the 90 s grace period for the never-seen checks, and clearing the
            // marked sets lets each robot be marked again after every reconnect.
            mqttLastConnectedWallMillis = Helpers.now()
            clearNeverSeenWarningsOnMqttConnect()
            log(
                "mqttConnected",
                "OK broker=" + brokerUrl + " clientId=" + clientId + " keepAliveSec=" + mqttKeepAliveSec +
                    " connectionTopics=" + subscribedConnectionTopics.size +
                    " stateTopics=" + subscribedStateTopics.size +
                    " connectionSample=" + subscribedConnectionTopics.take(3).joinToString() +
                    " stateSample=" + subscribedStateTopics.take(3).joinToString(),
            )
            raise("afterMqttConnected", client)
        } catch (e: Exception) {
            closeClientQuietly(mqttClient)
            mqttClient = null
            // Failures that look like "not connected" get their own log method; all other failures
            // are logged with up to 1200 characters of stack trace.
            if (isMqttPahoClientNotConnected(e)) {
                val code = (e as? MqttException)?.reasonCode
                log(
                    "subscribeNotConnected",
                    "MQTT 还没连上，连接/订阅失败 broker=" + brokerUrl +
                        " paho=" + (code ?: MQTT_REASON_CLIENT_NOT_CONNECTED) +
                        " detail=" + (e.message?.trim().orEmpty().ifEmpty { "unknown" }),
                )
            } else {
                log(
                    "mqttConnectFailed",
                    (e.message?.trim().orEmpty().ifEmpty { "unknown" }) +
                        " broker=" + brokerUrl + " stack=" + e.stackTraceToString().take(1200),
                )
            }
            // Every failure schedules another attempt in 10 s, so attempts repeat until one
            // succeeds.
            scheduleReconnect("connectFailed")
        } finally {
            isConnecting.set(false)
        }
    }

    /** afterMqttConnected 事件的钩子，目前无操作。 */
    fun afterMqttConnectedThen_100_toConfirmMqttConnected(client: MqttClient) {
    }

    /** 每个 watchdog 周期执行，仅在 MQTT 已连接时检查各 serial 的 `state` 上行是否超时，并按最小间隔节流记录。 */
    private fun tickStateMqttStaleWatchdog() {
        val c = mqttClient
        if (c?.isConnected != true) return
        val now = Helpers.now()
        val warnMs = TimeUnit.SECONDS.toMillis(stateMqttStaleWarnAfterSec)
        val minGapMs = TimeUnit.SECONDS.toMillis(stateMqttStaleLogMinIntervalSec)
        // Iterating a ConcurrentHashMap does not throw while handleMessage updates it at the same
        // time. For example, with state last seen at 0 s, the tick at 6 s finds the serial stale
        // (6000 ≥ 5000 ms), stamps the throttle map, and the serial is skipped again until 300 s
        // have passed.
        for ((serial, lastMs) in lastStateMqttWallMillisBySerial) {
            if (now - lastMs < warnMs) continue
            // A serial with no throttle entry compares against 0, so its first stale detection
            // always passes.
            val lastLog = lastStateStaleInfluxWallMillisBySerial[serial] ?: 0L
            if (now - lastLog < minGapMs) continue
            val mfg = serialToManufacturer[serial].orEmpty()
            findRobotId(mfg, serial)
            val gapSec = (now - lastMs) / 1000L
            lastStateStaleInfluxWallMillisBySerial[serial] = now
        }
    }

    /** 同 [tickStateMqttStaleWatchdog]，针对 `connection` 上行；超时门限为 [connectionMqttStaleWarnAfterSec]。 */
    private fun tickConnectionMqttStaleWatchdog() {
        val c = mqttClient
        if (c?.isConnected != true) return
        val now = Helpers.now()
        val warnMs = TimeUnit.SECONDS.toMillis(connectionMqttStaleWarnAfterSec)
        val minGapMs = TimeUnit.SECONDS.toMillis(connectionMqttStaleLogMinIntervalSec)
        for ((serial, lastMs) in lastConnectionMqttWallMillisBySerial) {
            if (now - lastMs < warnMs) continue
            val lastLog = lastConnectionStaleInfluxWallMillisBySerial[serial] ?: 0L
            if (now - lastLog < minGapMs) continue
            val mfg = serialToManufacturer[serial].orEmpty()
            findRobotId(mfg, serial)
            val gapSec = (now - lastMs) / 1000L
            lastConnectionStaleInfluxWallMillisBySerial[serial] = now
        }
    }

    /**
     * MQTT 已连接超过 [mqttNeverSeenGraceAfterConnectSec] 后，
     * 标记仍未收到任何 VDA 上行 `state` 的 robot（每 id 只标记一次）。
     */
    private fun tickStateMqttNeverSeenForVdaRobots() {
        val c = mqttClient
        // For example, after connecting at 0 s, ticks before 90 s return here; from 90 s on, each
        // enabled robot with a non-blank serial that is missing from the state map is added once.
        // Robots unknown to RobotInfoService or with a blank serial are skipped on every tick and
        // never added.
        if (c?.isConnected != true) return
        val ids = Vda5050Env.vdaEnabledRobotIds()
        if (ids.isEmpty()) return
        val now = Helpers.now()
        val connectedAt = mqttLastConnectedWallMillis
        // A value of 0 means no connect has succeeded yet.
        if (connectedAt <= 0L) return
        val graceMs = TimeUnit.SECONDS.toMillis(mqttNeverSeenGraceAfterConnectSec)
        if (now - connectedAt < graceMs) return
        for (robotId in ids.map { it.toLong() }) {
            if (neverStateWarnedRobotIds.contains(robotId)) continue
            val robot = RobotInfoService.get(robotId) ?: continue
            val serial = robot.robotSn?.trim().orEmpty()
            if (serial.isEmpty() || lastStateMqttWallMillisBySerial.containsKey(serial)) continue
            neverStateWarnedRobotIds.add(robotId)
        }
    }

    /** 同 [tickStateMqttNeverSeenForVdaRobots]，针对 `connection` 上行。 */
    private fun tickConnectionMqttNeverSeenForVdaRobots() {
        val c = mqttClient
        // Same grace and marking rules as the state check, applied to the connection map and its
        // own set.
        if (c?.isConnected != true) return
        val ids = Vda5050Env.vdaEnabledRobotIds()
        if (ids.isEmpty()) return
        val now = Helpers.now()
        val connectedAt = mqttLastConnectedWallMillis
        if (connectedAt <= 0L) return
        val graceMs = TimeUnit.SECONDS.toMillis(mqttNeverSeenGraceAfterConnectSec)
        if (now - connectedAt < graceMs) return
        for (robotId in ids.map { it.toLong() }) {
            if (neverConnectionWarnedRobotIds.contains(robotId)) continue
            val robot = RobotInfoService.get(robotId) ?: continue
            val serial = robot.robotSn?.trim().orEmpty()
            if (serial.isEmpty() || lastConnectionMqttWallMillisBySerial.containsKey(serial)) continue
            neverConnectionWarnedRobotIds.add(robotId)
        }
    }

    /** 仅在 [toConnectMqttSync] 连接建立成功时调用。 */
    private fun clearNeverSeenWarningsOnMqttConnect() {
        // Both sets are cleared together, so both checks start again from the new connect time.
        neverStateWarnedRobotIds.clear()
        neverConnectionWarnedRobotIds.clear()
    }

    /** 已连接时将订阅与配置的主题对齐。 */
    private fun syncUplinkSubscriptionsIfConnected() {
        val c = mqttClient ?: return
        if (!c.isConnected) return
        // runCatching keeps a failing sync from breaking the timer tick.
        runCatching { syncUplinkSubscriptions(c) }
    }

    private fun syncUplinkSubscriptions(client: MqttClient) {
        syncTopicList(client, Vda5050Env.mqttConnectionSubscribeTopics(), subscribedConnectionTopics)
        syncTopicList(client, Vda5050Env.mqttStateSubscribeTopics(), subscribedStateTopics)
    }

    /**
     * Changes only the difference. For example, with {a,b} subscribed and {b,c} desired, it
     * unsubscribes a and subscribes c, leaving {b,c}.
     */
    private fun syncTopicList(
        client: MqttClient,
        desired: Set<String>,
        subscribed: MutableSet<String>,
    ) {
        // filterNot builds a copy, so removing from subscribed while looping is allowed. A topic
        // is dropped from the set even if its unsubscribe fails.
        for (t in subscribed.filterNot { it in desired }) {
            runCatching { client.unsubscribe(t) }
            subscribed.remove(t)
        }
        for (t in desired.filterNot { it in subscribed }) {
            // Subscribes with QoS 0 and adds the topic only on success, so a failed topic is tried
            // again on the next tick.
            if (runCatching { client.subscribe(t, 0) }.isSuccess) {
                subscribed.add(t)
            }
        }
    }

    fun handleMessage(topic: String, message: MqttMessage) {
        val payload = String(message.payload, Charsets.UTF_8)
        // Segment 0 is skipped and segments 1 to 4 are used. For example, "p/v2/m1/SN1/state"
        // gives version v2, manufacturer m1, serial SN1 and type state. Topics with fewer than
        // five segments are ignored, and any extra segments are not read.
        val parts = topic.split("/")
        if (parts.size < 5) return

        val version = parts[1]
        val manufacturer = parts[2]
        val serialNumber = parts[3]
        val messageType = parts[4]

        if (messageType in mqttInboundDropMessageTypes) return
        // Only state and connection continue past this point.
        if (messageType !in mqttInboundAcceptedMessageTypes) return

        // Timestamps are recorded before the robot lookup, so serials with no known robot still
        // count toward staleness.
        serialToManufacturer[serialNumber] = manufacturer
        val nowWall = Helpers.now()
        if (messageType == "state") lastStateMqttWallMillisBySerial[serialNumber] = nowWall
        if (messageType == "connection") lastConnectionMqttWallMillisBySerial[serialNumber] = nowWall

        // An unknown serial gives robotId 0, but the event is still raised.
        val robotId = findRobotId(manufacturer, serialNumber) ?: 0L

        val event = VDAMsgReceivedEvent(
            topic, messageType, payload, robotId, manufacturer, serialNumber, version,
        )
        // The log entry is queued before the event is raised; it is written later by the logging
        // thread.
        enqueueInboundMqttBodyLog(messageType, payload)
        EventBusService.raise(event)
    }

    fun findRobotId(manufacturer: String, serialNumber: String): Long? =
        RobotInfoService.all().firstOrNull {
            it.robotSn?.trim() == serialNumber
        }?.robotId

    // ---------------------------------------------------------------------------
    // 出站发布
    // ---------------------------------------------------------------------------

    /**
     * 将指定内容发布到 MQTT 主题。
     *
     * @param topic   完整 MQTT 主题
     * @param payload JSON 载荷字符串
     * @param qos     QoS 等级，默认 1
     * @return true 发送成功；false 客户端未就绪或发送失败
     */
    fun publish(topic: String, payload: String, qos: Int = 1): Boolean {
        // When the client is not connected, this returns false without throwing.
        if (mqttClient?.isConnected != true) {
            logVdaRoot(Vda5050LogMethod.q("VDACommand.", "publishNotConnected"), "MQTT 还没连上，发不出去")
            return false
        }
        // Copies the client into a local so connectionLost cannot set the field to null in the
        // middle of the call.
        val c = mqttClient
        if (c == null || !c.isConnected) {
            logVdaRoot(Vda5050LogMethod.q("VDACommand.", "publishClientNotReady"), "MQTT 客户端未就绪，发不出去")
            return false
        }
        return try {
            val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8))
            msg.qos = qos
            msg.isRetained = false
            // Paho's blocking MqttClient waits here for delivery to the broker when QoS is above
            // 0.
            c.publish(topic, msg)
            true
        } catch (e: Exception) {
            logVdaRoot(
                Vda5050LogMethod.q("VDACommand.", "publishFailed"),
                "往 MQTT 发消息失败：topic=" + topic + " qos=" + qos +
                    " 原因=" + e.message + " 栈=" + e.stackTraceToString().take(800),
            )
            // Any publish exception is logged with up to 800 characters of stack trace and
            // reported as false.
            false
        }
    }

    /** MQTT 客户端是否已连接。 */
    fun isConnected(): Boolean = mqttClient?.isConnected ?: false

    /**
     * 距该 robot 最近一次 connection 上行的秒数；无记录或找不到 serial 时返回 null。
     */
    fun getLastConnectionAgeSecForRobot(robotId: Long): Double? {
        // Returns null for a non-positive id, an unknown robot, a blank serial or a serial with no
        // connection message yet. For example, a connection received 2500 ms ago gives 2.5.
        if (robotId <= 0L) return null
        val serial = RobotInfoService.get(robotId)?.robotSn?.trim().orEmpty()
        if (serial.isEmpty()) return null
        val lastMs = lastConnectionMqttWallMillisBySerial[serial] ?: return null
        return (Helpers.now() - lastMs) / 1000.0
    }
}
