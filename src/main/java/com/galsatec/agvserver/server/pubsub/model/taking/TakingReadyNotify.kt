/*
 * Ready signal identified just by cell alias and box code, and it does not extend TOJsonBase.
 */
package com.galsatec.agvserver.server.pubsub.model.taking

class TakingReadyNotify {
    var cellalias: String? = null;// 库位别名
    var boxcode: String? = null;// 箱码

    override fun toString(): String {
        return "TakingReadyNotify(cellalias=$cellalias, boxcode=$boxcode)"
    }
}
