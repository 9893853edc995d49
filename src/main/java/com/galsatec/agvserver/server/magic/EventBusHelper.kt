package com.galsatec.agvserver.server.magic

/**
 * Magic module `eventbus` exposed by MagicHelper to scripts; no Kotlin caller uses a member.
 */
object EventBusHelper
