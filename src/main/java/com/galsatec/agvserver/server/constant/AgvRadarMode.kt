package com.galsatec.agvserver.server.constant

enum class AgvRadarMode(val code: Int, val radarflag: Boolean, val slowflag: Boolean) {
    /**
     *      | 雷达状况  | 速度状况
     * 1   | 为true   | 为false  雷达开，速度为1m/s
     * 0   | 为false  | 为false  雷达关，速度为1m/s
     * 98 | 为true   | 为true   雷达开，速度为0.3m/s
     * 99 | 为false  | 为true   雷达关，速度为0.3m/s
     */
    radar_on_high_speed(1, true, false),
    radar_off_high_speed(0, false, false),
    /**
     * Code 97 is missing from the table above; its flags match code 1.
     */
    radar_with_stop_area(97, true, false),
    radar_on_slow_speed(98, true, true),
    radar_off_slow_speed(99, false, true);

    companion object {
        val INVALID_MODE = -1
        /**
         * An unknown code, including INVALID_MODE (-1), falls back to radar_on_high_speed instead
         * of failing.
         */
        fun fromCode(code: Int) = entries.find { it.code == code } ?: radar_on_high_speed
        fun codeList() = entries.map { it.code }
    }
}
