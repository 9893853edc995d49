/*
 * Holds one server's connection settings, filled by matching property names against query columns,
 * with default credentials and a 60-second retry interval.
 */
package com.galsatec.agvserver.server.serverinfo

class ServerInfo {
    var serverid: Long = 0;
    var name: String? = null;
    var httphost: String? = null;
    var httpport: Int = 0;
    var proto: String? = null;
    var remark: String? = null;
    var uid: String? = "admin";
    var pwd: String? = "changeme";
    var retryseconds: Long = 60L;

    /**
     * The output masks pwd.
     */
    override fun toString(): String {
        // A null pwd still prints as null, so a missing password stays visible in logs.
        return "${this.javaClass.simpleName}(serverid=${
            serverid}, name=${name}, httphost=${httphost}, httpport=${httpport}, proto=${proto}, remark=${remark}, uid=${uid}, pwd=${if (pwd == null) null else "***"}, retryseconds=${retryseconds})"
    }
}
