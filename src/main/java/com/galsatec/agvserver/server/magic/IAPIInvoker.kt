package com.galsatec.agvserver.server.magic

/**
 * Calls a Magic API by method and path (implemented by MagicInvoker, the Magic module `api`).
 */
interface IAPIInvoker {
    /**
     * get and post fix the method that execute takes as a string.
     */
    fun execute(method: String, path: String, paramMap: Map<String, Any?>): Any?
    fun get(path: String, paramMap: Map<String, Any?>): Any?
    fun post(path: String, paramMap: Map<String, Any?>): Any?
}
