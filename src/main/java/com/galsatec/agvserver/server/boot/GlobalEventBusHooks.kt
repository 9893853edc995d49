/*
 * Removes a handler from GlobalEventBus by reaching its private handlers map through reflection.
 * unhook then drops the entries whose function field equals the given function.
 */
package com.galsatec.agvserver.server.boot

import com.galsatec.common.eventing.GlobalEventBus
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * @brief 通过反射从GlobalEventBus解绑处理器
 */
object GlobalEventBusHooks {

    /** @brief 反射抓GlobalEventBus handlers映射 */

    private val handlersField = GlobalEventBus::class.java.getDeclaredField("handlers").apply { isAccessible = true }

    /** @brief 移除事件类型e下函数为fn的处理器，剩余为空则删除该键 */

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> unhook(e: KClass<T>, fn: (T) -> Unit) {
        val map = handlersField.get(GlobalEventBus) as ConcurrentHashMap<KClass<*>, List<*>>
        // The lock only excludes other code that also synchronizes on this same map instance.
        synchronized(map) {
            val list = map[e] ?: return
            val kept = list.filter {
                // Each stored handler's class must declare a field named function, or
                // getDeclaredField throws.
                val f = it!!.javaClass.getDeclaredField("function")
                f.isAccessible = true
                f.get(it) != fn
            }
            // Removing the key leaves no empty list behind; otherwise a new filtered list replaces
            // the old one.
            if(kept.isEmpty()) map.remove(e) else map[e] = kept
        }
    }
}
