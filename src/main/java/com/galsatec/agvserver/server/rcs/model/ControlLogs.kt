/*
 * Tracks, for one robot and task, the command sent for each action and box code pair and whether
 * it has succeeded. The put function registers a command as pending. The succeeded function
 * answers from the cached flag or asks CommandResultWatchService about the command's taskNo, then
 * stores that answer.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.common.objects.Tuple2
import java.util.concurrent.ConcurrentHashMap

data class ControlLogs (
    val robotid: Long,
    var taskid: Long
) {
    val items: MutableMap<String, Tuple2<IRcsCmd, Boolean>> = ConcurrentHashMap()
    fun keyof(action: AgvActionFlag, boxcode: String?): String {
        // A null box code becomes the text null in the key, so null and "null" share one entry.
        return "${action} ${boxcode}"
    }

    fun succeeded(action: AgvActionFlag, boxcode: String?): Boolean {
        val item = items[keyof(action, boxcode)] ?: return false

        if (item.v2)
            return true

        item.v2 = CommandResultWatchService.succeeded(this.robotid, item.v1.taskNo)

        return item.v2
    }

    fun put(action: AgvActionFlag, boxcode: String?, cmd: IRcsCmd) {
        items[keyof(action, boxcode)] = Tuple2(cmd, false)
    }

    fun succeed(action: AgvActionFlag, boxcode: String?) {
        // Marks success with a placeholder command, so later succeeded calls return true without a
        // lookup.
        items[keyof(action, boxcode)] = Tuple2(IRcsCmd.empty, true)
    }

    fun remove(action: AgvActionFlag, boxcode: String?) {
        items.remove(keyof(action, boxcode))
    }
}
