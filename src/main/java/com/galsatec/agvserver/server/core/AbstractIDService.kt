/*
 * Builds string IDs by appending to the prefix a number packed from the current epoch second
 * shifted left 32 bits, the instance id shifted left 20 bits and a sequence counter. The sequence
 * restarts at 0 whenever a later second is seen.
 */
package com.galsatec.agvserver.server.core

import com.galsatec.common.objects.Mutable
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

@ExperimentalUnsignedTypes
open class AbstractIDService (val prefix:String) {
    private val seq = Mutable(0)
    private val time = Mutable(gTimeOffset.toEpochSecond(DateExtention.gDefaultZoneOffset))

    /**
     * Returns the current epoch second. When it is newer than the stored second, it stores it and
     * resets the sequence under the same lock that nextSN and inc use.
     */
    private fun now():Long
    {
        val t = LocalDateTime.now().toEpochSecond(DateExtention.gDefaultZoneOffset)
        if (t>time.value) {
            synchronized(seq) {
                time.value = t;
                seq.value = 0;
            }
        }
        return t
    }

    private fun nextSN():Int { synchronized(seq) {seq.value++; return seq.value % (1 shl 24)} }

    fun inc():String { synchronized(seq) { return prefix+(((now().toULong() shl 32)) or (InstanceIDService.id().toULong() shl 20) or (nextSN().toULong())).toString() } }

    companion object {
        val gTimeOffset = LocalDateTime.of(2021,5,1,0,0)
    }
}
