/*
 * Carries a server's address, protocol and login details inside pub/sub messages. of copies all
 * eight fields from the domain server record and overwrites the preset uid and pwd, so those
 * defaults remain only when the object is made with the plain constructor.
 */
package com.galsatec.agvserver.server.pubsub.model.share

class ServerInfo {
    var serverid: Long = 0; //ServerInfo服务器id
    var httphost: String? = null;		//      ip
    var httpport: Int = 0;		//         端口
    var proto: String? = null;	//          支持协议
    var uid: String? = "admin" ;			//          登陆账号
    var pwd: String? = "<password>";			//          登陆密码
    var name: String? = null;			//          ServerInfo名称
    var remark: String? = null;			//        ServerInfo描述

    override fun toString(): String {
        // This string masks pwd.
        return "ServerInfo(serverid=$serverid, httphost=$httphost, httpport=$httpport, proto=$proto, uid=$uid, pwd=${if (pwd == null) null else "***"}, name=$name, remark=$remark)"
    }

    companion object {

        fun of(server: com.galsatec.agvserver.server.serverinfo.ServerInfo): ServerInfo {
            val que = ServerInfo();

            que.serverid = server.serverid;
            que.httphost = server.httphost;
            que.httpport = server.httpport;
            que.proto = server.proto;
            que.uid = server.uid;
            // The password is copied as is, so a message that Gson serializes with this object
            // nested inside carries it, since only toString hides it.
            que.pwd = server.pwd;
            que.name = server.name;
            que.remark = server.remark;
            return que;
        }
    }
}
