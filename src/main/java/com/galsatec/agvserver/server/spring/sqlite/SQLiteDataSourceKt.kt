/*
 * Reflection helpers shared by the connection and statement proxies: one forwards a call to the
 * wrapped object, the other answers unwrap from the proxy first.
 */
@file:JvmName("SQLiteDataSourceKt")

package com.galsatec.agvserver.server.spring.sqlite

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Rethrows the target's own exception, for example an SQLException, instead of the reflective
 * wrapper.
 */
fun invokeRaw(method: Method, raw: Any, args: Array<Any?>?): Any? =
    try { method.invoke(raw, *(args ?: emptyArray())) }
    catch (e: InvocationTargetException) { throw e.targetException }

fun unwrapOrSelf(proxy: Any, iface: Class<*>, fallback: (Class<*>) -> Any?): Any? =
    if (iface.isInstance(proxy)) iface.cast(proxy) else fallback(iface)
