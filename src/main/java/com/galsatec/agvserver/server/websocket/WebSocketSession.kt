/*
 * Wraps one client's javax.websocket Session: it takes a handle from a counter shared by all
 * instances, records when the client last sent something and when a send last succeeded, and
 * queues outgoing text so that only one async send runs at a time. Callers call update_rxtime for
 * each received message, and isIdleTimeout checks both timestamps against the offline window.
 * sendErrorAsync builds an error JSON and uses the same queue. close acts only once, including
 * when a failed send triggers it.
 */
package com.galsatec.agvserver.server.websocket

import com.galsatec.agvserver.message.common.CommonHeader
import com.galsatec.agvserver.message.common.ErrorCode
import com.galsatec.agvserver.message.common.GeneralErrorResponse
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.threading.ConcurrentLongAdder
import java.util.concurrent.atomic.AtomicBoolean
import javax.websocket.Session
import kotlin.math.roundToLong

//수신시간, 센드시간을 기록해서 유휴 타임아웃 판단에 사용함.
class WebSocketSession(private val session: Session, val clientIP: String?) {
    companion object {
        val gObjectCounter = ConcurrentLongAdder(0)
    }
    val handle :Long= gObjectCounter.inc()
    val id :String = session.getId()
    val autoIncrSN = ConcurrentLongAdder(Helpers.timestamp())
    private val lCreateTime: Long = Helpers.now()
    private val bCloseFlag = AtomicBoolean(false)
    /** Texts handed over and not yet sent, in order; the first is being sent. */
    private val outbox = ArrayDeque<String>()
    /**
     * Each one-element array is both the stored value and the lock for its property, so reads and
     * writes from different threads go through one monitor.
     */
    private val _iLastReceivedTime = longArrayOf(Helpers.nanos())
    private val _iLastSentTime = longArrayOf(Helpers.nanos())
    private var iLastReceivedTime: Long
    get() = synchronized(_iLastReceivedTime) {return _iLastReceivedTime[0]}
    set(v) = synchronized(_iLastReceivedTime) { _iLastReceivedTime[0] = v}
    private var iLastSentTime: Long
        get() = synchronized(_iLastSentTime) {return _iLastSentTime[0]}
        set(v) = synchronized(_iLastSentTime) { _iLastSentTime[0] = v}

    init {
        log("init")
    }
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.websocket, 0, javaClass.simpleName, "$method id=$id hd=${handle}", msg )
    }
    fun update_rxtime() { iLastReceivedTime = Helpers.nanos() }
    fun close(reason: String? =null) {
        // Only the first caller flips the flag and closes; any later call returns without logging.
        if (!bCloseFlag.compareAndSet(false, true)) return
        log("reason=$reason")
        Helpers.runAndCatch { session.close() }
    }
    fun sendErrorAsync(code: ErrorCode, hint: String? = null, request: CommonHeader? = null) {
        // After close, error responses are dropped before any JSON is built.
        if (bCloseFlag.get()) return
        val p = GeneralErrorResponse().also {
            it.header?.withCode(code)?.also {
                it.requestID = request?.requestID
                it.path = request?.path
            }
            if (!hint.isNullOrBlank()) it.header?.errMsg = hint
        }
        val s = p.toJSON()
        log("sendErrorAsync $s")
        sendTextAsync(s)
    }
    fun isIdleTimeout() : Boolean {
        // With AGV_OFFLINE_SECONDS = 10, the window is 11 s, or 11,000,000,000 ns.
        val iTimeoutNanos = java.time.Duration.ofSeconds((RCSEnv.AGV_OFFLINE_SECONDS * 1.1).roundToLong()).toNanos()
        val iNow = Helpers.nanos()
        // Both times must be stale, so any recent receive or successful send keeps the session
        // alive.
        val result = (iLastReceivedTime + iTimeoutNanos <= iNow) && (iLastSentTime + iTimeoutNanos <= iNow)
        if (result) log("isIdleTimeout", "timeout")
        return result
    }
    // The container takes one async send at a time (Tomcat refuses another with TEXT_FULL_WRITING),
    // so the next text is sent when the last one completes.
    fun sendTextAsync(json: String) {
        // Adding and checking the size under one lock means only the caller that finds the queue
        // empty starts a send; the others just enqueue.
        if (synchronized(outbox) { outbox.add(json); outbox.size == 1 }) sendNext(json)
    }
    private fun sendNext(json: String) {
        session.asyncRemote.sendText(json) {
            // A failed send leaves the last-sent time unchanged.
            if (it.isOK) iLastSentTime = Helpers.nanos()
            else {
                Helpers.launch { close("send failed") }
                it.exception?.also { log("WARNING exception=$it") }
            }
            // The finished head is removed whether the send succeeded or failed, and the next text
            // is sent outside the lock; if the queue is empty, sending stops until sendTextAsync
            // finds it empty again.
            synchronized(outbox) { outbox.removeFirst(); outbox.firstOrNull() }?.also(::sendNext)
        }
    }
}
