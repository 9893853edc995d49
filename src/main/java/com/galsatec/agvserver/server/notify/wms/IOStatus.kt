/*
 * Outcome of a pending box command, starting at Nil.
 */
package com.galsatec.agvserver.server.notify.wms

enum class IOStatus {
    Nil,
    Done,
    Failed
}
