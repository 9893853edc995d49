package com.galsatec.agvserver.server.alertcenter

/**
 * Source of an error; RGS has no note of its own.
 */
enum class ErrorSender {
    AGV,  // from AGV
    RCS,  // from RCS
    RGS,
    IBOX, // from iBox
}
