package com.galsatec.agvserver.server.constant

/**
 * 货物卸货方式
 */
enum class BoxReleaseModes(val code: Int) {
    /**
     * 放下货物时停一下，然后再升降下去。
     * 避免碰到了下面的货架
     */
    NORMAL(0),
    /**
     * 抖动货物，保证货物落下
     */
    FALLING(1),
}
