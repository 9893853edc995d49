/*
 * Fields sent one-to-one as the JSON body of each WCS post.
 */
package com.galsatec.agvserver.server.pipeline.wcs

data class WcsBoxRequest(
    val cell: String?,
    val box: String?,
    val wmsTaskId: Long,
    val emptyFlag: Boolean,
    val robotId: Long,
)
