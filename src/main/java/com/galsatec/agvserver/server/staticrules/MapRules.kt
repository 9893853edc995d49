/*
 * Mutable holder for one map_rules row, with a no-argument constructor and setters so
 * BeanPropertyRowMapper can fill it by column name.
 */
package com.galsatec.agvserver.server.staticrules

class MapRules {
    var ruleid: Long = 0
    var rulename: String? = null
    var ruleno: String? = null
    var sceneid: Long = 0
    var remark: String? = null
    var content: String? = null
    var enableflag = false
    override fun toString(): String {
        return "MapRules(ruleid=$ruleid, rulename=$rulename, ruleno=$ruleno, sceneid=$sceneid, remark=$remark, content=$content, enableflag=$enableflag)"
    }

}
