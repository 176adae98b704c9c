/*
 * Checks that Links.hostOf yields the host of a parseable URL and gives a malformed input back
 * unchanged.
 */
package top.bravebex.campus.util

import org.junit.Assert.assertEquals
import org.junit.Test

class LinksTest {
    @Test fun hostOfAGoodUrlAndAMalformedOne() {
        assertEquals("learn.example", Links.hostOf("https://learn.example/calc/limits?x=1"))
        assertEquals("ht tp://bad url", Links.hostOf("ht tp://bad url"))
    }
}
