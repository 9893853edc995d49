/*
 * Carries an accepted upstream message together with its JSON body and common header.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.message.common.CommonHeader
import com.google.gson.JsonObject

data class UpstreamPassedMsg(
    val src: PeerUpstreamMsg,
    val json: JsonObject,
    val header: CommonHeader
)
