/*
 * Immutable record pairing one robot id with one IRcsCmd command.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.server.rcs.IRcsCmd

data class RcsCmdMsg(
    val robotId: Long,
    val cmd: IRcsCmd,
)
