/*
 * Points the version-neutral IOCellStatusService name at IOCellStatusServiceV1.
 */
package com.galsatec.agvserver.server.ioswap

typealias IOCellStatusService=IOCellStatusServiceV1
