package com.galsatec.agvserver.server.pipeline.model

/** 参数的形态 */
enum class ParamShape {
    VALUE,        // 字面量(value 字段)
    SCRIPT,       // 脚本(script 字段)
    /**
     * FIELDS means the fields list is non-empty; VALUE and SCRIPT use the single value or script
     * field.
     */
    FIELDS,       // 子参数树(fields 非空)
}
