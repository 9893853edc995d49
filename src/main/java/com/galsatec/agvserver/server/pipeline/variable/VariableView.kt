package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.model.VariableDataType
import com.galsatec.agvserver.server.pipeline.service.VariableService

/**变量门面,SpEL 中以 `#VARS` 引用
 */
class VariableView(private val robotId: Long, private val taskId: Long) {
    /** 取变量值,不存在 ⇒ null */
    fun get(name: String): Any? = VariableService.get(robotId, taskId, name)
    /** 取变量类型名,不存在 ⇒ null */
    fun type(name: String): String? = VariableService.type(robotId, taskId, name)?.name
    /** 是否存在 */
    fun exists(name: String): Boolean = VariableService.exists(robotId, taskId, name)
    /** 取整数,不存在/非数 ⇒ def */
    @JvmOverloads
    fun getInt(name: String, def: Long = 0L): Long = when (val v = get(name)) {
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: def
        else -> def
    }
    /** 取浮点,不存在/非数 ⇒ def */
    @JvmOverloads
    fun getDouble(name: String, def: Double = 0.0): Double = when (val v = get(name)) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull() ?: def
        else -> def
    }
    /** 取字符串,不存在 ⇒ def;其余类型 toString() */
    @JvmOverloads
    fun getString(name: String, def: String = ""): String = get(name)?.toString() ?: def

}
