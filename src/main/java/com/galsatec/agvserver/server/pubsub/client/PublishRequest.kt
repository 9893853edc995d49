/*
 * Wraps any payload so it can travel on GlobalEventBus to the Redis publisher.
 */
package com.galsatec.agvserver.server.pubsub.client

data class PublishRequest(val msg: Any)
