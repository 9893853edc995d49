/*
 * Mutable success flag with an optional message; the companion gives a shared success instance and
 * builds failures.
 */
package com.galsatec.agvserver.server.model

data class ResultData(
    var ok:Boolean,
    var msg:String?=null,
) {
    companion object {
        val succeeded: ResultData = ResultData(true, null)

        fun failed(msg:String?) = ResultData(false,msg)
    }
}
