/*
 * Checks the timing helpers: that a TimerService timer ends when its callback returns false, and
 * that Helpers.launchwhenidle runs nothing while the Mutable busy flag is set.
 */
package com.galsatec.common.timer

import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class TimerServiceTest {

    @Test
    fun `timer stops once the callback returns false`() {
        val ticks = AtomicInteger()
        // The callback returns true on ticks 1 and 2 and false on tick 3, so exactly three ticks
        // happen within 300 ms at a 10 ms period.
        TimerService.timer(10) { ticks.incrementAndGet() < 3 }
        Thread.sleep(300)
        assertEquals(3, ticks.get())
    }

    @Test
    fun `launchwhenidle skips a tick while the previous run is busy`() {
        val busy = Mutable(false)
        val runs = AtomicInteger()
        val release = CountDownLatch(1)
        // The first run keeps busy set until release opens, so the call on the next line finds it
        // busy and must be skipped.
        Helpers.launchwhenidle(busy, true) { runs.incrementAndGet(); release.await(5, TimeUnit.SECONDS) }
        Helpers.launchwhenidle(busy) { runs.incrementAndGet() }
        release.countDown()
        // Waits for the held run to clear busy, so the count checked below includes no run that is
        // still in progress.
        while (busy.value) Thread.sleep(5)
        assertEquals(1, runs.get())

        val done = CountDownLatch(1)
        // Once busy is clear, a new launch runs, bringing the count to 2.
        Helpers.launchwhenidle(busy) { runs.incrementAndGet(); done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        while (busy.value) Thread.sleep(5)
        assertEquals(2, runs.get())
        assertFalse(busy.value)
    }
}
