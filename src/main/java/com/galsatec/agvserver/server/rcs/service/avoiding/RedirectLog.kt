/*
 * Records when a robot was redirected and offers expiry and activity checks; the activity check
 * delegates to the supplied fnvalidate.
 */
package com.galsatec.agvserver.server.rcs.service.avoiding

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit
import kotlin.random.Random

data class RedirectLog(val robotid: Long, val time: Long = Helpers.now(), val fnvalidate: () -> Boolean) {
    companion object {
        val EXPIREDMILLIS = TimeUnit.SECONDS.toMillis(60)
        val RANDOM = Random(Helpers.now())
    }

    /**
     * The threshold is drawn again on each call, between 40000 and 59999 ms (40000 plus 0 to
     * 19999), so repeated checks inside that window can disagree.
     */
    fun expired() : Boolean {
        val randommillis = EXPIREDMILLIS * 2 / 3 + RANDOM.nextLong(EXPIREDMILLIS / 3)
        return Helpers.now() - time >= randommillis
    }

    fun notexipred() : Boolean {
        return !expired()
    }

    fun isactive() : Boolean {
        return fnvalidate()
    }

    fun isnotactive() : Boolean {
        return !isactive()
    }
}
