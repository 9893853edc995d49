/*
 * Event carrying a lifter id and time scale; handlers write the required wait back into it.
 */
package com.galsatec.agvserver.server.simulation

data class BeforeLifterTakingEvent(val lifterid: Long, val timespeed: Double=0.0) {
	// 返回需要等待的毫秒数
	var readywaitmillis: Long = 0
}
