/*
 * Contract for events that carry a readable and settable cancelled flag.
 */
package com.galsatec.agvserver.server.event

interface ICancelable {
    var cancelled: Boolean
}
