/*
 * Bean for one sys_db_ver row: version id, content and creation time.
 */
package com.galsatec.agvserver.server.dbver

class DbverInfo {

    var verid: String? = null
    var content: String? = null
    var createtime: String? = null

}
