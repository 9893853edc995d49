/*
 * Lists the actions a robot and road log can carry, defaulting to unknown.
 */
package com.galsatec.agvserver.server.mobileshelving

enum class ActionCode {
    unknown,
    enter,
    leave
}
