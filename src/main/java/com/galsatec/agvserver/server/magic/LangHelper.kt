/*
 * Finds the message of the innermost Exception in a cause chain, stopping where a cause is an
 * Error.
 */
package com.galsatec.agvserver.server.magic

object LangHelper {

    fun causeOf(e: Exception?) : String? {
        if (e == null) { return null }

        var t: Exception = e
        while (t.cause != null && t.cause is Exception) {
            t = t.cause as Exception
        }

        return t.message
    }

}
