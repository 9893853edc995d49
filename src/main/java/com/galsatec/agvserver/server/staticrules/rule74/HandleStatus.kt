/*
 * Lists handling states, each carrying a fixed integer code from 0 to 3.
 */
package com.galsatec.agvserver.server.staticrules.rule74

enum class HandleStatus(val code: Int) {
    Waiting(0),
    Doing(1),
    Done(2),
    Failed(3),
}
