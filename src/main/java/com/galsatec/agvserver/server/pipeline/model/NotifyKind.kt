/*
 * Defines the two notification kinds, each with a lowercase key string.
 */
package com.galsatec.agvserver.server.pipeline.model

/** 通知种类 */
enum class NotifyKind(val key: String) {
    TAKEN("taken"),
    PUTTED("putted"),
}
