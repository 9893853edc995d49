/*
 * Box code checking modes, coded 0 through 2 in declaration order.
 */
package com.galsatec.agvserver.server.constant

enum class BoxcodeCheckingMode(val code: Int) {
    /**
     * 不做事
     */
    NONE(0),

    /**
     * 检查boxcode
     */
    BOX_CODE(1),

    /**
     * 检查ERP码
     */
    BOX_CODE_AND_ERP_CODE(2),
}
