/*
 * Keeps a list of handlers for each exact event class, sorted by ascending priority, and calls
 * them synchronously on the thread that raises the event. Each registration swaps in a new list
 * under a lock, so raise reads the list without locking. A handler that throws is logged and
 * skipped, and the handlers after it still run.
 */
package com.galsatec.agvserver.server.core

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.profiling.FunctionTracker
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * 触发时提供优先级的事件总线。
 */
object EventBusService {

    data class FunctionEntry(val priority:Double=1.0, val function:Function<Unit>)

    private val handlers = ConcurrentHashMap<KClass<*>,List<FunctionEntry>>()

    private fun info(method:String, msg:Any?) {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    fun <T:Any> hook(e:KClass<T>, fnObserverFunction: (T) -> Unit) {
        hook(e, 1.0, fnObserverFunction)
    }

    inline fun <reified T:Any> hook(noinline fnObserverFunction: (T) -> Unit) = hook(T::class, fnObserverFunction)
    inline fun <reified T:Any> hook(priority:Double, noinline fnObserverFunction: (T) -> Unit) = hook(T::class, priority, fnObserverFunction)

    /**
     * 注册事件处理。
     * <p/>
     * 处理事件时，优先级高（priority越小）的将优先得到调用。
     * @param e KClass<T> 实际完全匹配的事件类型。
     * @param priority Double 优先级。
     * @param fnObserverFunction Function1<T, Unit> 事件处理函数。注意此函数将在事件引发线程中执行，结束前，主线程将会被阻塞。
     * 因此，事件处理函数应该尽量快执行完，确须费时操作，可转为异步，以免阻塞主线程。
     */
    fun <T:Any> hook(e:KClass<T>, priority:Double, fnObserverFunction: (T) -> Unit)
    {
        val this_ = FunctionEntry(priority, fnObserverFunction)
        // The lock makes the read, append and store of a class's list atomic between concurrent
        // hook calls, which the concurrent map alone does not do.
        synchronized(handlers) {
            val lst = handlers[e]
            // sortedBy is stable, so registering priorities 1.0, 0.5 and then 1.0 gives 0.5, then
            // the first 1.0, then the second 1.0.
            if (lst == null) handlers[e] = listOf(this_)
            else handlers[e] = (lst + this_).sortedBy{it.priority}
        }
    }

    fun <T:Any> raise(msg:T) {
        FunctionTracker.begin(this, "raise", 65, msg::class.java.simpleName) {
            // The lookup uses the runtime class only, so handlers hooked on a supertype are not
            // called. An unhooked class runs nothing.
            val lsts = handlers[msg::class]
            lsts?.forEach{
                try {
                    (it.function as (T) -> Unit).invoke(msg)
                }
                catch (t:Throwable) {
                    info("raise","WARNING handler failed event=${msg::class.java.simpleName} err=${t::class.java.simpleName}: ${t.message}")
                }
            }
        }
    }
}
