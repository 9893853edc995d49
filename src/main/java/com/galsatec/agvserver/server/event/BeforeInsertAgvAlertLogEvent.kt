/*
 * Wraps one alert log in a var so a receiver can swap it.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.alertcenter.AgvAlertLog

data class BeforeInsertAgvAlertLogEvent(
        var log:AgvAlertLog
)
