/*
 * Base command that draws its task number from TaskSNService unless one is given, and keeps it in
 * a volatile field readable across threads.
 */
package com.galsatec.agvserver.server.rcs

import com.galsatec.agvserver.server.rcs.schedule.TaskSNService

open class RcsCmdBase(taskNo: Long = TaskSNService.inc(), @Transient override val prefix: String) : IRcsCmd {

  // Backing field keeps the serialized name "TaskNo"
  @Volatile
  private var TaskNo: Long = taskNo

  override var taskNo: Long
    get() = TaskNo
    set(value) {
      TaskNo = value
    }
}
