/*
 * Pins OnboardLogic's pure rules: only state ready settles the poll, only failed shows skip, and
 * the poll interval is 2 s below SLOW_SECS and 5 s from it on.
 */
package top.bravebex.campus.ui.onboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import top.bravebex.campus.net.OnboardState

class OnboardLogicTest {
    @Test fun settledOnlyWhenReadySkipOnlyWhenFailedAndPollingSlowsDown() {
        assertTrue(OnboardLogic.settled(OnboardState(state = "ready")))
        assertFalse(OnboardLogic.settled(OnboardState(state = "pending")))
        assertFalse(OnboardLogic.settled(OnboardState(state = "failed")))
        assertTrue(OnboardLogic.showSkip(OnboardState(state = "failed")))
        assertFalse(OnboardLogic.showSkip(OnboardState(state = "pending")))
        assertEquals(2_000L, OnboardLogic.pollMs(0))
        // SLOW_SECS - 1 and SLOW_SECS check both sides of the switch.
        assertEquals(2_000L, OnboardLogic.pollMs(OnboardLogic.SLOW_SECS - 1))
        assertEquals(5_000L, OnboardLogic.pollMs(OnboardLogic.SLOW_SECS))
    }
}
