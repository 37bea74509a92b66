/*
 * Checks Version parsing and ordering. A leading v is dropped, the part after "-" is the build
 * number (0 when absent) and malformed text throws IllegalArgumentException. Equality, hashing and
 * comparison work numerically per part, with missing parts counted as zero.
 */
package com.belrivio.core.shared.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    @Test
    fun parsesPartsAndRejectsBadText() {
        val version = Version("v1.2.3-45")
        assertEquals("1.2.3-45", version.version)
        assertEquals("1.2.3", version.baseVersion)
        assertEquals(45, version.getBuildNumber())
        assertEquals(0, Version("1.2").getBuildNumber())

        for (bad in listOf("1..2", "1.2a", "")) {
            try {
                Version(bad)
                // Reached only when the text was accepted; the catch below takes only
                // IllegalArgumentException, so this error still fails the test.
                throw AssertionError("accepted $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun ordersNumericallyWithMissingPartsAsZero() {
        assertEquals(Version("1.2"), Version("1.2.0"))
        assertTrue(Version("1.2.0") in hashSetOf(Version("1.2")))
        assertTrue(Version("1.10") > Version("1.9"))
        assertTrue(Version("1.2.3-45") > Version("1.2.3"))
        assertTrue(Version("2.0") > Version("1.99.99"))
    }
}
