/*
 * Identifies the calling system as either rcs or wms.
 */
package com.galsatec.agvserver.server.constant

enum class SystemCaller {
    rcs, wms
}
