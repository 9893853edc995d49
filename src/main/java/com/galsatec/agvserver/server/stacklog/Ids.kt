package com.galsatec.agvserver.server.stacklog

/** Id types of the stack logs (AgvStackLog, AgvStackLogService). */
typealias RobotID = Long
/**
 * These are plain aliases of Long, so the compiler does not keep a TaskId apart from a TaskNo or
 * RobotID.
 */
typealias TaskId = Long
typealias TaskNo = Long
