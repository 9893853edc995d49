/*
 * Stores an IP string for each calling thread, keyed by thread id, so that later code on the same
 * thread can read it with get. run registers this object in MagicHelper.beans under its simple
 * class name.
 */
package com.galsatec.agvserver.server.core

import com.galsatec.agvserver.server.magic.MagicHelper
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

object IPContextService : Runnable {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /** 核心功能是用thread-id隔离 */
    private val items = ConcurrentHashMap<Long,String>()

    fun set(ip:String) {
        val tid = Thread.currentThread().id
        // Nothing here removes an entry, so a reused thread still sees its earlier IP until set is
        // called again.
        items.put(tid,ip)
    }

    fun get():String? {
        val tid = Thread.currentThread().id
        val ip = items[tid]
        return ip
    }

    override fun run() {
        MagicHelper.beans.put(this::class.java.simpleName,this)
    }

    private fun info(method:String, msg:Any?)=
            if (logger.isInfoEnabled) msg?.let{logger.info("<${this::class.java.simpleName}.$method> $msg")}
            else Unit

    private fun setLog(msg:Any?)=info("set",msg)
    private fun getLog(msg:Any?)=info("get",msg)

}
