/*
 * Direction of a box move, each value with a matching string code.
 */
package com.galsatec.agvserver.server.notify.wms

enum class IOFlag(val code: String) {

    Instock("Instock"),

    Outstock("Outstock"),

}
