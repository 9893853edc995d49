/*
 * Carries one downstream message through the filter chain, with an optional hint.
 */
package com.galsatec.agvserver.server.downstream

import com.galsatec.agvserver.server.model.PeerDownstreamMsg

data class DownstreamContext(val msg: PeerDownstreamMsg, var hint: String? = null)
