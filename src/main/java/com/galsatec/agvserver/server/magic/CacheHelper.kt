package com.galsatec.agvserver.server.magic

/**
 * Magic module `cache` exposed by MagicHelper to scripts; no Kotlin caller uses a member.
 */
object CacheHelper
