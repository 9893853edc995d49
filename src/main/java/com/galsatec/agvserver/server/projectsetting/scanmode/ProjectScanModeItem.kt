/*
 * Row of per-scene taking and putting modes, selected by cell key.
 */
package com.galsatec.agvserver.server.projectsetting.scanmode

data class ProjectScanModeItem(
    var id: Long = 0,
    var sceneid: Long = 0,
    var cellkey: String? = null,

    var takingmode: Int = 0,
    var puttingmode: Int = 0
)
