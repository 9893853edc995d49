package com.galsatec.agvserver.server.rcs.service.timegear

/**虚拟时钟。
 * 倍速可以小于1，也可以大于1。
 *
 * */
interface ITimer {
    /**场景编号。 */
    fun sceneid(): Long

    /**时钟倍速。*/
    fun speed(): Double

    /**设置时钟倍速。*/
    fun setspeed(speed: Double)

    /**当前时间毫秒。*/
    fun now(): Long

    /**间隔毫秒。*/
    fun interval(millis: Long): Long

    /**按间隔毫秒重复调用handler，直到其返回false。*/
    fun timer(intervalmillis: Long, handler: () -> Boolean)

}
