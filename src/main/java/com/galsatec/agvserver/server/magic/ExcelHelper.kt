package com.galsatec.agvserver.server.magic

/**
 * Magic module `excel` exposed by MagicHelper to scripts; no Kotlin caller uses a member.
 */
object ExcelHelper
