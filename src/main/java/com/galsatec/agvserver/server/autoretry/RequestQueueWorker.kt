/*
 * Runs one pool's retryable requests on a single daemon thread, one at a time from the head of a
 * FIFO queue. submit adds requests, skipping a keyed one whose api and key match one already
 * queued. The polling thread peeks at the head, drops it once it has expired, failed or succeeded,
 * and otherwise runs it again, so a failing head holds back every later request. A timer drives
 * disposal: once fnDisposingCheck reports true and the queue is empty, the dispose flag is set
 * once and the polling loops exit.
 */
package com.galsatec.agvserver.server.autoretry

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.alibaba.druid.util.DaemonThreadFactory
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 轮询检查队列请求，当请求失败时返回队列，否则退出队列
 */
class RequestQueueWorker(val pool: String, val loggingtable: InfluxTable, val pollingmillis: Long = 500) : ServiceBase() {
	private val workerthread: ExecutorService = Executors.newSingleThreadExecutor(DaemonThreadFactory(javaClass.simpleName))
	private val requestqueue = ConcurrentLinkedQueue<RetryableRequest>()

  /**
   * Defaults to never disposing; the owner has to replace it before disposal can happen.
   */
  var fnDisposingCheck: () -> Boolean = { false }

  fun log(method: String, msg: Any?)
  {
	  InfluxLogger.log(loggingtable, 0L, methodtag = "$method $pool", msg = msg, classtag = javaClass.simpleName)
  }

  fun afterrunthen_100_startpolling(){
    workerthread.submit {
      //start the polling loop, which ends once the worker is disposed
      while (!disposed())
      {
        try {
          // pollingloop returns only after disposal; if a throwable escapes it, such as an
          // interrupt during the empty-queue sleep, it is logged and the loop starts again.
          pollingloop()
        } catch (e: Throwable) {
          log("startpolling", "WARNING error: ${e.message}")
          e.stackTrace.take(5).forEach {
            log("startpolling", it)
          }
        }
      }
    }
  }

  fun afterrunthen_200_toStartDisposeTimer() {
    TimerService.timer(Duration.ofSeconds(60).toMillis()) {
     raise("afterDisposingTimerTick")
     // The callback result is !disposed(), so it becomes false once disposal has happened.
     !disposed()
    }
  }
  private val disposeflag = AtomicBoolean(false)
  fun disposed() = disposeflag.get()
  fun disposing() = fnDisposingCheck()

  fun afterDisposingTimerTickThen_100_toCheckDisposing() {
    if (!disposing()) {
      return
    }
    if (busy()) {
      log("toCheckDisposing","return busy")
      return
    }
    // compareAndSet lets only one tick do the cleanup, even if ticks overlap.
    if(disposeflag.compareAndSet(false, true)) {
      try {
        //disposing
        requestqueue.clear()
        // shutdown does not interrupt the thread; the polling loops end by themselves when they
        // next read the flag.
        workerthread.shutdown()
      } catch (e: Throwable) {
        log("toCheckDisposing","WARNING error: ${e.message}")
        e.stackTrace.take(5).forEach {
          log("toCheckDisposing", it)
        }
      }
    }
  }

  private fun pollingloop() {
    val MINMILLIS = pollingmillis
      while (!disposed()) {
        //drop requests at the head that are already expired, failed or succeeded
        if (requestqueue.isEmpty()) {
          log("pollingloop","queue is empty")
          Thread.sleep(TimeUnit.SECONDS.toMillis(1))
          continue
        }
        val request = requestqueue.peek()
        if (request.expired()) {
          //request expired
          log("pollingloop","WARNING request expired: ${request.api} ${request.key}")
          //drop from queue
          requestqueue.poll()
          continue
        }
        if (request.failed()) {
          //request failed
          log("pollingloop","WARNING request failed: ${request.api} ${request.key}")
          //drop from queue
          requestqueue.poll()
          continue
        }
        // Catches a request already marked succeeded, for example the same instance queued twice
        // through the null-key path.
        if (request.succeeded()) {
          //request succeeded, remove
          log("pollingloop", "WARNING request succeeded: ${request.api} ${request.key}")
          requestqueue.poll()
          continue
        }
        //pick it and run: send request
        log("pollingloop", "request=${request.api} ${request.key}")
        val t0 = Helpers.now()
        var cost = 0L
        try {
          request.run() //run action
          // Expired is checked before succeeded, so a call that succeeds after maxseconds has
          // passed is logged as expired; both cases remove it.
          when {
            request.expired() -> {
              //expired -> remove from queue
              log("pollingloop", "WARNING request expired: ${request.api}")
              requestqueue.poll()
            }
            request.succeeded() -> {
              //succeeded -> remove from queue
              log("pollingloop", "request succeeded: ${request.api}")
              requestqueue.poll()
            }
            else -> {
              //failed -> keep at head and retry after a pause
              log("pollingloop", "WARNING request failed: ${request.api}")
              // run() has already raised failedcount, and the check at the top of the loop drops
              // the request once it reaches maxretry. This wait also pushes cost past
              // pollingmillis, so the pacing sleep below is skipped.
              Thread.sleep(java.util.concurrent.TimeUnit.SECONDS.toMillis(5))  //hard code: wait 5 seconds for next request
            }
          }
        } catch (e: Throwable) {
          log("pollingloop", "WARNING error: ${e.message}")
          e.stackTrace.take(5).forEach {
            log("pollingloop", it)
          }
        } finally {
          cost = Helpers.now() - t0
        }
        // Pads each attempt to at least pollingmillis: with 500 and a 120 ms call, it sleeps 380
        // ms, while a cost of 0 or of 500 and more gives no sleep.
        if (cost in 1 until MINMILLIS) {
          try {
            Thread.sleep(MINMILLIS - cost)
          } catch (ignored: Throwable) {
          }
        }
      }
  }
  /**
   * 添加任务或者重试
   */
  fun submit(request: RetryableRequest)
  {
    if (disposed()) {
      log("submit", "WARNING already disposed")
      return
    }
    // Keyed requests are checked and offered under one lock, so two concurrent submits with the
    // same api and key cannot both be queued; null-key requests skip the check and may repeat.
    val existsflag: Boolean =
      if (request.key == null) {
        requestqueue.offer(request)
        false
      }
      else
        synchronized(requestqueue){
          when {
            requestqueue.any { it.api == request.api && it.key == request.key } -> {
              true
            }
            else -> {
              requestqueue.offer(request)
              false
            }
          }
        }
    // The key is shown only when it is not blank.
    log("submit", (if (existsflag) "ignored " else "") + "api=${request.api} ${if(request.key==null || request.key.isNullOrBlank()) "" else "key=${request.key} "}queued=${requestqueue.size}")
  }
  fun busy() = requestqueue.isNotEmpty()
}
