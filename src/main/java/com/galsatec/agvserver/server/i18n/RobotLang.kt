/*
 * Holds a robot id and its language name, which defaults to "cn".
 */
package com.galsatec.agvserver.server.i18n

class RobotLang {
    var robotid: Long = 0
    var language: String? = "cn"

    override fun toString(): String {
        return "RobotLang(robotid=$robotid, language=$language)"
    }
}
