package com.galsatec.agvserver.server.magic

/**
 * Magic module `data` exposed by MagicHelper to scripts; no Kotlin caller uses a member.
 */
object DataHelper
