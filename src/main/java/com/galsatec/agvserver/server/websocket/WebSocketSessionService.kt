/*
 * Keeps a registry of live websocket sessions keyed by session id, driven by open, close, receive
 * and response messages hooked from the event bus. Incoming text is tagged with a fresh request
 * serial, the serial is mapped to the sending session, and the text is re-raised as an upstream
 * message. Responses that carry that serial are routed back to the mapped session. Two timers run
 * on their own: one closes idle sessions every 10 seconds, and the other posts all current ids to
 * a local REST endpoint every 3 seconds, alongside the insert and delete syncs made per event.
 */
package com.galsatec.agvserver.server.websocket

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.core.RequestSNService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.model.PeerUpstreamMsg
import com.galsatec.agvserver.server.model.WebSocketClosedMsg
import com.galsatec.agvserver.server.model.WebSocketOpenedMsg
import com.galsatec.agvserver.server.model.WebSocketReceivedMsg
import com.galsatec.agvserver.server.model.WebSocketResponseMsg
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WebSocketSessionService : Runnable {
	/**
	 * runflag lets run raise "afterRun" only once; hookflag keeps the four event hooks from being
	 * registered twice.
	 */
	private val runflag: AtomicBoolean = AtomicBoolean(false)
	private val hookflag: AtomicBoolean = AtomicBoolean(false)
	/**
	 * A concurrent map, so timer sweeps, sync snapshots and event handlers can read and remove
	 * entries at the same time.
	 */
	private val peers:ConcurrentHashMap<String, WebSocketSession> = ConcurrentHashMap()
	
	private fun info(method:String, msg:Any? = "called") {
		InfluxLogger.log(InfluxTable.websocket, 0, this.javaClass.simpleName, method, msg)
	}
	
	private fun raise(e: String, vararg args: Any) {
		EventHelper.raise(this, e, *args)
	}
	
	fun get(id: String): WebSocketSession? {
		return peers[id]
	}
	
	override fun run() {
		// Only the first caller flips false to true; every later call returns without raising.
		if (!runflag.compareAndSet(false, true)) return
		raise("afterRun")
	}
	
	fun afterRunThenBeginClean() {
		info("afterRunThenBeginClean")
		// The same busy holder is passed to launchwhenidle on every tick, so its state carries
		// across ticks.
		val busy = Mutable(false)
		TimerService.timer(TimeUnit.SECONDS.toMillis(10)) {
			Helpers.launchwhenidle(busy) {
				// ConcurrentHashMap iteration is weakly consistent, so closeAndRemove may remove
				// entries while this loop runs.
				peers.forEach { (_, session) ->
					if (session.isIdleTimeout()) {
						closeAndRemove(session, "session.isIdleTimeout")
					}
				}
			}
			true
		}
	}
	
	private fun closeAndRemoveLog(msg:Any?) = info("closeAndRemove", msg)
	private fun closeAndRemove(it: WebSocketSession, reason: String? = null) {
		closeAndRemoveLog("handle=${it.handle} reason=$reason")
		// The entry is removed before the asynchronous close, so responses are no longer routed to
		// this session while it is still closing.
		peers.remove(it.id)
		Helpers.launch { it.close(reason) }
	}
	
	fun afterRunThenHookWebSocketEvents() {
		info("afterRunThenHookWebSocketEvents")
		if (!hookflag.compareAndSet(false, true)) return
		EventBusService.hook(WebSocketOpenedMsg::class, ::handleWebSocketOpenedMsg)
		EventBusService.hook(WebSocketClosedMsg::class, ::handleWebSocketClosedMsg)
		EventBusService.hook(WebSocketReceivedMsg::class, ::handleWebSocketReceivedMsg)
		EventBusService.hook(WebSocketResponseMsg::class, ::handleWebSocketResponseMsg)
	}
	
	fun afterRunThenBeginSyncWebsocState() {
		info("afterRunThenBeginSyncWebsocState")
		val busy = Mutable(false)
		TimerService.timer(TimeUnit.SECONDS.toMillis(3)) {
			Helpers.launchwhenidle (busy, true) {
				// Snapshot of the keys at tick time, sent as updateList with empty insert and
				// delete lists.
				val list = peers.keys().toList()
				handleSyncWebSocketState(updateList = list)
			}
			true
		}
	}
	
	private fun handleSyncWebSocketStateLog(anymsg:Any?) = info("handleSyncWebSocketState", anymsg)
	private fun handleSyncWebSocketState(insertList:List<String> = ArrayList(),  deleteList:List<String> = ArrayList(), updateList:List<String> = ArrayList()) {
		handleSyncWebSocketStateLog("begin")
		// Any failure of the REST call is logged with its stack trace and not rethrown, so neither
		// the timer tick nor the launched task fails.
		runCatching {
			MagicHelper.api.execute(
				"POST",
				"/v1/local/rest/rcs/sync-websoc-state",
				mapOf(
					"body" to mapOf(
						"insertList" to insertList,
						"updateList" to updateList,
						"deleteList" to deleteList,
					)
				)
			)
		}.onFailure {
			handleSyncWebSocketStateLog(it.stackTraceToString())
		}.onSuccess {
			handleSyncWebSocketStateLog(it?.toString())
		}
	}
	
	private fun handleWebSocketOpenedMsgLog(anymsg:Any?) = info("handleWebSocketOpenedMsg", anymsg)
	private fun handleWebSocketOpenedMsg(msg: WebSocketOpenedMsg) {
		handleWebSocketOpenedMsgLog(msg.toString())
		runCatching {
			// The entry is stored under session.id, while the insert sync uses msg.session.id.
			val session = WebSocketSession(msg.session, msg.clientIP)
			peers[session.id] = session
			Helpers.launch { handleSyncWebSocketState(insertList = arrayListOf(msg.session.id)) }
		}.onFailure {
			handleWebSocketOpenedMsgLog(it.stackTraceToString())
		}
	}
	
	private fun handleWebSocketClosedMsgLog(anymsg:Any?) = info("handleWebSocketClosedMsg", anymsg)
	private fun handleWebSocketClosedMsg(msg: WebSocketClosedMsg) {
		handleWebSocketClosedMsgLog(msg.toString())
		// Unknown ids are ignored. A known session is removed from the map here before it is
		// closed.
		peers.remove(msg.session.id)?.also {
			Helpers.launch { it.close("service.handleWebSocketClosedMsg") }
			Helpers.launch { handleSyncWebSocketState(deleteList = arrayListOf(msg.session.id)) }
		}
	}
	
	 private fun handleWebSocketReceivedMsgLog(anymsg:Any?) = info("handleWebSocketReceivedMsg", anymsg)
	private fun handleWebSocketReceivedMsg(msg: WebSocketReceivedMsg) {
		handleWebSocketReceivedMsgLog(msg.toString())
		val content: String? = msg.message
		// Null, empty or whitespace-only messages are dropped before a serial is taken.
		if (content.isNullOrBlank()) return
		// A serial is taken even if the session is not in peers, in which case nothing is mapped
		// or raised.
		val sn = RequestSNService.inc()
		val session = peers[msg.session.id]
		session?.run {
			session.update_rxtime()
			// This mapping is what handleWebSocketResponseMsg reads to find the session for a
			// reply carrying this serial.
			WebSocketRequestMappingService.set(sn, session.id)
			EventBusService.raise(PeerUpstreamMsg(msg.basePath, session.id, sn, content.trim()))
		}
	}

	private fun handleWebSocketResponseMsgLog(anymsg:Any?) = info("handleWebSocketResponseMsg", anymsg)
	private fun handleWebSocketResponseMsg(msg: WebSocketResponseMsg) {
		val json = msg.msg.response.toJSON()
		handleWebSocketResponseMsgLog("peer=${msg.msg.request.peerID} response=$json")
		// A response with no header or requestSN, or whose peer is no longer in peers, is dropped
		// without sending.
		val sn = msg.msg.response.header?.requestSN
		sn?.also {
			val peerid = WebSocketRequestMappingService.get(sn)
			peerid?.also { peers[it]?.sendTextAsync(json) }
		}
	}

}
