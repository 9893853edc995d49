/*
 * Holds one LES notification with its key, JSON content and retry counters; it is expired once
 * retryCount reaches maxRetry.
 */
package com.galsatec.agvserver.server.notify.les

import com.galsatec.common.Helpers

data class LesNotifyMsg(
	val key: String,
	val content: String,
	val maxRetry: Int = 10,
	val retryIntervalSeconds: Int = 3,
) {
	var retryCount = 0

	val createTime = Helpers.now()

	fun expired(): Boolean {
		return retryCount >= maxRetry
	}
}
