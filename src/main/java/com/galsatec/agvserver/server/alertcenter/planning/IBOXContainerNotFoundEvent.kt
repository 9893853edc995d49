package com.galsatec.agvserver.server.alertcenter.planning

class IBOXContainerNotFoundEvent(
    //robotid of this problem/error
    val robotid: Long,
    //taskid of this problem/error
    val taskid: Long,
    //the boxcode that we can not to find
    val boxcode: String,
    //whether the box was found
    val found: Boolean,
    //the error message
    val errmsg: String? = null,
) {
    /**
     * Code joins taskid and boxcode, e.g. task 15 and box "B7" gives "15:B7", so each task/box
     * pair is its own error entry.
     */
    fun toError() = ErrorEntryState(
        error = PlanningErrors.IBOXContainerNotFound,
        key = taskid.toString() + ":" + boxcode,
        msg = errmsg
    )
}
