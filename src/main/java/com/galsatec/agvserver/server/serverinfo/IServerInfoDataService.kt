/*
 * Loads all server records, finds one by id by scanning that list, and fetches the implementation
 * bean from the Spring context.
 */
package com.galsatec.agvserver.server.serverinfo

import com.galsatec.agvserver.server.magic.MagicHelper

interface IServerInfoDataService {
    fun loadall(): List<ServerInfo>;

    fun get(serverid: Long): ServerInfo? {
        // Linear scan that returns the first match, or null when no id matches.
        return loadall().find { it.serverid == serverid };
    }

    companion object {
        fun instance(): IServerInfoDataService {
            val service = MagicHelper.springcontext.getBean(IServerInfoDataService::class.java)
            require(service != null);
            return service;
        }
    }
}
