/*
 * Contract for models that turn themselves into a JSON string.
 */
package com.galsatec.agvserver.server.pubsub.model.share

interface ITOJson {


    fun tojson(): String;
}
