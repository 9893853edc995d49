/*
 * Holds a replacement queue key, identified by an operator-facing code, with a mutable check that
 * decides whether it takes effect. The check defaults to always true.
 */
package com.galsatec.agvserver.server.staticrules

/**
 * 符合规则的请求，进入排队序列时，
 * 可以被重新赋予一个自定义的优先级key（而不是按照默认的排队优先级key）。
 */
data class ForcedPriority(
    /**
     * 方便运营人员识别的编码
     */
    val code: String,

    /**
     * 优先级数据key
     * 类似于fifo-priority，数据是字符串比较，所以key中的长度数字都需要预先补0。
     */
    var key: String,


    /**
     * 是否可以生效的验证
     */
    var fnvalidate: () -> Boolean = fnTRUE,
) {
    companion object {
        /**
         * These are shared predicates that can be assigned to fnvalidate.
         */
        val fnTRUE: () -> Boolean = { true }
        val fnFALSE: () -> Boolean = { false }
    }
}
