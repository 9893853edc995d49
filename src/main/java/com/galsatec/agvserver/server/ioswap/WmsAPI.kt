/*
 * Lists the WMS API kinds: Unknown plus box-taken, box-putted and task-status notifications.
 */
package com.galsatec.agvserver.server.ioswap

enum class WmsAPI{
    Unknown,
    BoxTakenNotify,
    BoxPuttedNotify,
    TaskStatusNotify,
}
