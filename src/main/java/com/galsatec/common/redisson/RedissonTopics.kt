package com.galsatec.common.redisson

import com.galsatec.common.json.GsonLib
import org.redisson.Redisson
import org.redisson.api.RedissonClient
import org.redisson.api.listener.MessageListener
import org.redisson.client.codec.StringCodec
import org.redisson.config.Config
import org.slf4j.LoggerFactory

/**
 * The Redisson client shared by publishers and consumers, set up from REDISSON_REDIS_URL and
 * REDISSON_REDIS_PWD. Each message class has its own topic named after the class's simple name,
 * prefixed by "REDISSON_CLIENT_GROUP:" when that variable is set; payloads are Gson JSON strings.
 */
internal object RedissonTopics {
    /**
     * Guarded by the synchronized client(). A failed create leaves it null, so the next call tries
     * again.
     */
    private var client: RedissonClient? = null

    /** Connects on first use; throws while Redis is unreachable. */
    @Synchronized
    fun client(): RedissonClient = client ?: Redisson.create(Config().apply {
        // An empty REDISSON_REDIS_PWD becomes null, which means no password.
        useSingleServer()
            .setAddress(System.getenv("REDISSON_REDIS_URL") ?: "redis://172.17.0.1:6379")
            .setPassword(System.getenv("REDISSON_REDIS_PWD")?.ifEmpty { null })
    }).also { client = it }

    /**
     * Publishers and consumers must agree on REDISSON_CLIENT_GROUP, and two classes with the same
     * simple name share a topic.
     */
    fun topic(c: Class<*>) = client().getTopic(
        System.getenv("REDISSON_CLIENT_GROUP")?.ifBlank { null }?.let { "$it:${c.simpleName}" } ?: c.simpleName,
        StringCodec.INSTANCE
    )
}

/** Publishes messages of the classes in [topiclist]; connecting throws if Redis is unavailable. */
class RedissonTopicPublisher(topiclist: List<Class<*>>) {
    private val logger = LoggerFactory.getLogger(RedissonTopicPublisher::class.java)
    /**
     * Topics are resolved up front, so constructing a publisher connects to Redis.
     */
    private val topics = topiclist.associateWith { RedissonTopics.topic(it) }

    /** Sends [msg] as JSON on its class's topic; a class not in the topic list is logged and ignored. */
    fun publish(msg: Any) {
        // Lookup is by exact class, so a subclass of a listed class is ignored.
        val topic = topics[msg.javaClass]
        if (topic == null) {
            logger.warn("publish ignored, {} is not in the topic list", msg.javaClass.simpleName)
            return
        }
        topic.publish(GsonLib.toJson(msg))
    }
}

/** Receives messages from Redis topics; connecting throws if Redis is unavailable. */
class RedissonTopicConsumer() {
    private val logger = LoggerFactory.getLogger(RedissonTopicConsumer::class.java)

    init {
        // Connects at once, so a missing Redis fails at construction, not at the first
        // beginlistening.
        RedissonTopics.client()
    }

    /** Subscribes [topicClass]'s topic; [handler] gets each message as a [topicClass] object on the listener thread. */
    fun beginlistening(topicClass: Class<*>, handler: (Any) -> Unit) {
        RedissonTopics.topic(topicClass).addListener(String::class.java, MessageListener { _, json ->
            try {
                // Parse and handler failures are both logged here, so one bad message does not
                // stop the listener.
                handler(GsonLib.toObject(json, topicClass))
            } catch (t: Throwable) {
                logger.warn("{} message not handled: {}", topicClass.simpleName, t.toString(), t)
            }
        })
    }
}
