/*
 * Checks EventHelper.raise by recording which methods of Target it calls. Going by the assertions,
 * a handler is a public method named after the event followed by Then, with case ignored. An
 * optional number after Then sets the order in which handlers run, and handlers without a number
 * run last. Only handlers whose parameters accept the given arguments are called.
 */
package com.galsatec.common.eventing

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@Suppress("FunctionName", "unused")
class EventHelperTest {

    class Target {
        val calls = mutableListOf<String>()
        fun afterDispatchThenUnnumbered() { calls += "z" }
        fun afterDispatchThen_500_end() { calls += "500" }
        fun afterdispatchthen_300_middle() { calls += "300" }
        fun afterDispatchThen_30_third() { calls += "30" }
        /**
         * Matches without underscores too: the 20 sorts between 10 and 30.
         */
        fun AFTERDISPATCHTHEN20second() { calls += "20" }
        fun afterDispatchThen_10_first() { calls += "10" }
        /**
         * Has the lowest number but is private, so it must never appear in calls.
         */
        private fun afterDispatchThen_1_private() { calls += "private" }
        fun afterDispatchThen_40_withArg(n: Int) { calls += "arg$n" }
        fun beforeSendThen_100_log(cmd: String?, no: Long) { calls += "send $cmd $no" }
        fun failThen_100_boom() { throw IllegalStateException("boom") }
        fun failThen_200_after() { calls += "after failure" }
        /**
         * Raises a second event from inside a handler, to check that raise is re-entrant.
         */
        fun outerThen_100_raiseInner() { calls += "outer"; EventHelper.raise(this, "inner") }
        fun innerThen_100_run() { calls += "inner" }
    }

    @Test
    fun `handlers match the event ignoring case and run in numeric order, private ones never`() {
        val t = Target()
        EventHelper.raise(t, "afterdispatch")
        assertEquals(listOf("10", "20", "30", "300", "500", "z"), t.calls)
        t.calls.clear()
        EventHelper.raise(t, "AfterDispatch")
        assertEquals(listOf("10", "20", "30", "300", "500", "z"), t.calls)
    }

    @Test
    fun `only handlers whose parameters take the arguments are called`() {
        val t = Target()
        EventHelper.raise(t, "afterdispatch", 7)
        assertEquals(listOf("arg7"), t.calls)
        t.calls.clear()
        // The event beforesendcmd must not reach beforeSendThen_100_log, so a handler's name has
        // to continue with Then right after the event name.
        EventHelper.raise(t, "beforesendcmd", "x", 1L)
        // Null binds to the String? parameter; the next two calls fail on the Long type and on the
        // number of arguments.
        EventHelper.raise(t, "beforesend", null, 5L)
        EventHelper.raise(t, "beforesend", "x", "not a long")
        EventHelper.raise(t, "beforesend", "x")
        assertEquals(listOf("send null 5"), t.calls)
    }

    @Test
    fun `exceptions reach the caller unwrapped, raise is re-entrant, no handler is a no-op`() {
        val t = Target()
        // The handler's own exception must arrive, not a reflection wrapper; failThen_200_after
        // must not run after it, as the final list shows.
        val e = assertThrows<IllegalStateException> { EventHelper.raise(t, "fail") }
        assertEquals("boom", e.message)
        EventHelper.raise(t, "outer")
        EventHelper.raise(t, "nohandler", 1, 2)
        assertEquals(listOf("outer", "inner"), t.calls)
    }
}
