/*
 * Supported languages with display titles; of matches names case-insensitively, for example "EN"
 * to en, and returns cn for null, blank or unknown input.
 */
package com.galsatec.agvserver.server.i18n

enum class Languages(val title: String) {
    cn(title = "中文"),
    en(title = "English"),
    ko(title = "Korean"),
    jp(title = "Japanese");

    companion object {
        fun of(lang: String?): Languages {
            if (lang.isNullOrBlank())
                return cn

            return entries.firstOrNull { it.name.equals(lang, ignoreCase = true) } ?: cn
        }
    }
}
