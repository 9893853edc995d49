/*
 * Response envelope carrying whatever value the executed magic-api script returned.
 */
package com.galsatec.agvserver.server.api.agv.magic

import com.galsatec.agvserver.message.common.ResponseBase

data class MagicResponse(
    var Content: Any? = null
) : ResponseBase()
