/*
 * Wraps a Boolean action with retry bookkeeping: run() records when the first attempt happened,
 * counts a false result or an exception as one failure, and latches success. The worker reads
 * expired(), failed() and succeeded() to decide when to drop the request.
 */
package com.galsatec.agvserver.server.autoretry

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers

/**
 * 需要重试保证执行成功的请求
 * @constructor
 * @param key: 重试的key，比如taskid或者robotid，可以防止多次注册相同的key
 * @param maxretry: 最大允许重试的次数，如果超过限制，将不再重试
 * @param maxseconds: 最大允许重试的时间长度，从第1次尝试开始算起，如果超过限制，将不再重试
 */
open class RetryableRequest constructor(
  val api: String,
  val key: String? = null,
  val maxretry: Int = 20,
  val maxseconds:Long=30,
  val pool:String="default",
  val action: () -> Boolean) : Runnable{

  @Volatile
  private var firstruntime:Long = 0L
  @Volatile
  private var lastcallon:Long = 0L
  @Volatile
  private var failedcount = 0
  @Volatile
  private var succflag = false
  open fun log(method: String, msg: Any?)
  {
	  InfluxLogger.log(loggingtable(), 0L, methodtag = method, msg = msg, classtag = javaClass.simpleName)
  }
  open fun loggingtable() = InfluxTable.root

  /**
   * With the default of 20, the 20th failure makes this true; a maxretry of 0 makes it true before
   * any run.
   */
  open fun failed(): Boolean = failedcount >= maxretry
  fun expired(): Boolean =
    firstruntime > 0L && Helpers.now() - firstruntime >= java.util.concurrent.TimeUnit.SECONDS.toMillis(maxseconds)

  fun succeeded() = succflag

  override fun run() {
    try {
      val now = Helpers.now()
      if (firstruntime <= 0L)
        firstruntime = now
      lastcallon = now
      val success = action()
      if (success)
        succflag=true
      else
        ++failedcount
    } catch (e: Throwable) {
      ++failedcount //when exception occurs, increase the failed count
      log("run", "WARNING ${e.message}, failedcount = $failedcount")
      e.stackTrace.take(5).forEach {
        log("run", it)
      }
    }
  }
}
