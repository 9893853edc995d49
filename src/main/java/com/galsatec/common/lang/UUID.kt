/*
 * Forwards to java.util.UUID, giving a random version 4 UUID.
 */
package com.galsatec.common.lang

object UUID {
    fun randomUUID(): java.util.UUID = java.util.UUID.randomUUID()
}
