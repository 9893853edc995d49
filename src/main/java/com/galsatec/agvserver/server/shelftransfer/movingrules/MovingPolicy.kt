/*
 * Lists the movement actions a moving rule can stand for, with NONE for an unsupported state.
 */
package com.galsatec.agvserver.server.shelftransfer.movingrules

/**
 * The description is only a constructor parameter and is not kept as a property.
 */
enum class MovingPolicy(description: String) {
    NONE("不支持的状态"),
    GOTO_EXIT_POINT("梯内离梯，前往离梯点"),
    GOTO_LIFT_POINT("梯外呼梯，前往乘梯点"),
    GOTO_SRC_POINT("在取货场景梯外，直接前往取货点"),
    GOTO_WAIT_POINT("梯外候梯，前往候梯点"),
    GOTO_DST_POINT("在放货场景梯外，前往放货点"),
    BIND_LIFT("绑定电梯"),
}
