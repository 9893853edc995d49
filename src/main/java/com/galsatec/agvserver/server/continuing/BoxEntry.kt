/*
 * Mutable record linking a task id, a box code and a registration task id.
 */
package com.galsatec.agvserver.server.continuing

data class BoxEntry(var taskid: Long, var boxcode: String?, var rgstaskid: Long)
