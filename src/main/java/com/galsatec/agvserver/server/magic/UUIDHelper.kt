/*
 * Returns the string form of UUID.randomUUID() from the imported UUID type.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.common.lang.UUID

object UUIDHelper {
    fun gen(): String {
        return UUID.randomUUID().toString();
    }
}
