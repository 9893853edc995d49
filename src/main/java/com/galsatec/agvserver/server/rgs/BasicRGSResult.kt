/*
 * Open, mutable base for RGS call results; success stays false until a caller sets it.
 */
package com.galsatec.agvserver.server.rgs

open class BasicRGSResult {
    var success: Boolean = false
    var message: String? = null
    var error: ResponseError? = null

    override fun toString(): String {
        return "BasicResult(success=$success, message=$message, error=$error)"
    }
}
