/*
 * Delegates to HaRoleService; refresh runs its refresh first, then returns the resulting status.
 */
package com.galsatec.agvserver.server.ha

class HaRoleController {

    fun status(): HaRoleStatus = HaRoleService.status()

    fun refresh(): HaRoleStatus {
        HaRoleService.refresh()
        return HaRoleService.status()
    }
}
