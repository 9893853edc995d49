/*
 * Reified shortcut that builds a PersistList from the type argument's class.
 */
@file:JvmName("PersistListKt")

package com.galsatec.agvserver.server.lift

inline fun <reified T: Any> PersistList(fileName: String) = PersistList(fileName, T::class.java)
