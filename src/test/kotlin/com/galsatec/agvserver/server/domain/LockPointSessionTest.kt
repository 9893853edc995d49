/*
 * Checks LockPoint's owner-keyed point locks and RobotSession's simulate session against the
 * running program. The asserts are ordered: a700 holds 70002, so b700 is refused until a700
 * unlocks it. Point 70003 then shows expiry: after its 2 s time to live, b700's retried lock
 * succeeds.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.RunningProgram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LockPointSessionTest {
    @Test
    fun `a locked point is refused to another locker until unlocked or expired`() {
        RunningProgram.start()
        assertTrue(LockPoint.lockRange(listOf("70001", "70002"), "a700", 60))
        assertFalse(LockPoint.lock("70002", "b700", 60))
        // anyLocked is asked as b700 and is true, because a700's lock is held by someone other
        // than the asker.
        assertTrue(LockPoint.anyLocked(listOf("70002"), "b700"))
        assertTrue(LockPoint.unlock("70002", "a700"))
        assertTrue(LockPoint.lock("70002", "b700", 60))

        assertTrue(LockPoint.lock("70003", "a700", 2))
        assertFalse(LockPoint.lock("70003", "b700", 60))
        // The lock is retried on each poll and succeeds only once a700's 2 s lock has lapsed,
        // within the 5 s bound.
        RunningProgram.waitUntil(5) { LockPoint.lock("70003", "b700", 60) }
    }

    @Test
    fun `a simulate session is found by robot and listed online`() {
        RunningProgram.start()
        assertTrue(RobotSession.createSimulateSession(700))
        // A simulate session carries websocId "simulate" instead of a real socket id.
        assertEquals("simulate", RobotSession.getByRobotID(700)!!.websocId)
        assertTrue(RobotSession.listOnlineSessions().any { it.robotId == 700L })
    }
}
