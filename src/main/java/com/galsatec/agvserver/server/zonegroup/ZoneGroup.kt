/*
 * Mutable row of the zonegroup table; the no-argument constructor and setters let
 * BeanPropertyRowMapper fill it by property name.
 */
package com.galsatec.agvserver.server.zonegroup

class ZoneGroup {
    var zoneid: Long = 0
    var zonename: String? = null
    var sceneid: Long = 0
    var cellkey: String? = null
    var createtime: String? = null
    var updatetime: String? = null
}
