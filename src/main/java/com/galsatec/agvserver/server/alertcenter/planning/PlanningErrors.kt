/*
 * Catalogues planning alert types, each pairing a numeric error code with the ErrorSender that
 * reports it and an optional auto-expiry in seconds. Event classes wrap an entry into an
 * ErrorEntryState.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.alertcenter.ErrorSender

enum class PlanningErrors(
    val errcode: Int,
    val sender: ErrorSender,
    val autoExpireSeconds: Long = 0
) {
    Unknown(0, ErrorSender.RCS),
    RCSCellNotFoundError(90301, ErrorSender.RCS, 3600),
    RGSLinkError(90302, ErrorSender.RGS),
    IBOXLinkError(90303, ErrorSender.IBOX),
    IBOXContainerNotFound(90304, ErrorSender.IBOX),
    IBOXDeliveryTimeout(90305, ErrorSender.IBOX),
    AGVPositionLockingError(90306, ErrorSender.RCS),
    WmsApiError(90307, ErrorSender.RGS),
    AgvHeadingError(90308, ErrorSender.AGV),
    AgvAngleError(90309, ErrorSender.AGV),
    AgvOfflineError(90310, ErrorSender.AGV),  
    RCSDiskFull(90311, ErrorSender.RCS),
    AgvPoseInvalidError(90312, ErrorSender.RCS),
    ForkHeightZoneError(90313, ErrorSender.RCS),
    DualDepthOuterQueryError(90314, ErrorSender.RCS),  
    DualDepthBackfillNotifyError(90315, ErrorSender.RCS, 3600),  
}
