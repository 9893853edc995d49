/*
 * Row mapped from sys_i18n queries: key text, three translations, update time.
 */
package com.galsatec.agvserver.server.i18n

class I18nRow {
    var cn: String? = null
    var en: String? = null
    var ko: String? = null
    var jp: String? = null
    var updatetime: String? = null
}
