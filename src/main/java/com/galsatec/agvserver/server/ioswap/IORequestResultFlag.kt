/*
 * Outcome states of an IO request: none, succeeded, failed or error.
 */
package com.galsatec.agvserver.server.ioswap

enum class IORequestResultFlag {
    NONE,
    SUCCEEDED,
    FAILED,
    ERROR,
}
