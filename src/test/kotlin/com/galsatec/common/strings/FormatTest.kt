/*
 * Checks the string and time helpers: fixed-decimal formatting of doubles, the shared date
 * formatters with ofEpochMillis, and isJson.
 */
package com.galsatec.common.strings

import com.galsatec.common.strings.DoubleExtension.format
import com.galsatec.common.time.DateExtention
import com.galsatec.common.time.ofEpochMillis
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale

class FormatTest {

    @Test
    fun `DoubleExtension format gives fixed decimals, half-up, dot and no grouping in any locale`() {
        val saved = Locale.getDefault()
        // Germany writes a decimal comma, so the expected dots show that format ignores the
        // default locale; finally restores the locale for other tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("1.235", 1.23456.format(3))
            assertEquals("0.500", format(0.5, 3))
            assertEquals("-90.123", DoubleExtension.format(-90.12345, 3))
            assertEquals("7.4", 7.44.format(1))
            assertEquals("2.000", 2.0.format(3))
            // 0.125 is exact in binary, so rounding half-up gives 0.13 where half-even would give
            // 0.12; 1.25 to 1.3 below relies on the same.
            assertEquals("0.13", 0.125.format(2))
            assertEquals("12345.68", 12345.678.format(2))
            assertEquals("1.3", with(DoubleExtension) { 1.25.format(1) })
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun `DateExtention formatters and ofEpochMillis`() {
        // 6_000_000 ns is 6 ms, which the millisecond formatter prints as .006.
        val t = LocalDateTime.of(2024, 1, 2, 3, 4, 5, 6_000_000)
        assertEquals("2024-01-02 03:04:05", t.format(DateExtention.gFormat2Second))
        assertEquals("2024-01-02 03:04:05.006", DateExtention.gFormat2Millis.format(t))
        assertEquals("2024-01-02", LocalDate.of(2024, 1, 2).format(DateExtention.GFormat2Day))
        // The wall time is printed unchanged under the GMT label, so this formatter does not
        // convert between zones.
        assertEquals("Tue, 02 Jan 2024 03:04:05 GMT", t.format(DateExtention.gFormat2GMT))
        assertEquals(t.withNano(0), LocalDateTime.parse("2024-01-02 03:04:05", DateExtention.GFormat2Second))
        // The epoch value is built in the system zone, so ofEpochMillis must read it back in the
        // same zone.
        val millis = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(t, millis.ofEpochMillis())
        assertEquals(t, ofEpochMillis(millis))
    }

    @Test
    fun `isJson accepts any whole valid JSON text and rejects blank or broken text`() {
        assertTrue("""{"a":[1,2]}""".isJson())
        assertTrue(isJson("[1]") && "7".isJson)
        // Rejects empty and blank text, truncated JSON, two values in a row, and an unquoted key.
        assertFalse("".isJson() || " ".isJson() || "{\"a\":".isJson() || "{} {}".isJson() || "{a:1}".isJson())
    }
}
