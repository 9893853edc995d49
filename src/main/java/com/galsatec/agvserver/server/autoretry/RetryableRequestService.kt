package com.galsatec.agvserver.server.autoretry

import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.service.ServiceBase
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * support retryable request, key of each request will be checked as duplicated or not.
 * When key already exists, the latest request will be ignored.
 * 用于发起上游接口请求时，自动重试直到请求成功或者超过限制的一类服务
 * 自动重试的请求队列在内存中，如果服务重启会自动丢失
 */
open class RetryableRequestService: ServiceBase() {
	open fun loggingtable()= InfluxTable.root
	open fun pollingmillis() = 500L
	/**
	 * A pool unused for 86400 seconds leaves the map; its worker then disposes itself on a later
	 * timer tick.
	 */
	private val workermap: Cache<String, RequestQueueWorker> = CacheBuilder.newBuilder()
		.expireAfterAccess(86400, TimeUnit.SECONDS).build<String, RequestQueueWorker>()
	fun workers()=workermap.asMap().values.toList()
	/**
	 * 添加任务或者重试
	 */
	fun submit(request: RetryableRequest)
	{
		// The lock keeps creation and startup of a pool's worker to a single instance.
		val worker = synchronized(workermap) {
			workermap.get(request.pool) {
				val worker = RequestQueueWorker(request.pool, loggingtable(), pollingmillis())
				//once this instance is no longer in the map, it will be disposed
				worker.fnDisposingCheck = {workers().none { it === worker } }
				//trigger
				worker.run()
				worker
			}
		}
		worker.submit(request)
	}
	fun busy() = workers().any { it.busy() }
}
