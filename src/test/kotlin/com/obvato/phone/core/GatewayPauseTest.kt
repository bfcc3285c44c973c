/*
 * Checks how a shared gateway slot's state becomes the GatewayPause the engine obeys, how two
 * pauses are compared, and which texts a pause shows. enginePause turns a holder or a pause set by
 * another device into a pause with a display name, an absolute deadline, or a manual flag. The
 * deadline is now plus the remaining seconds. It returns null when this device holds the slot or
 * set the pause itself.
 */
package com.obvato.phone.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GatewayPauseTest {
    /**
     * A fixed instant in epoch milliseconds, so computed deadlines are exact.
     */
    private val now = 1_800_000_000_000L
    /**
     * Holders differ only by device id; "me" matches the slot's you field, which is what makes
     * heldByMe true.
     */
    private fun holder(device: String) = GatewaySlotState.Holder(device, "Pixel $device", since = 100, seenAgo = 5, alive = true)
    private fun slot(holder: GatewaySlotState.Holder?, pause: GatewaySlotState.Pause? = null) =
        GatewaySlotState("slot", you = "me", holder = holder, pause = pause)

    @Test
    fun slotStateGivesTheEngineItsPause() {
        // Free, or held by this device: no pause.
        assertNull(slot(null).enginePause(now))
        assertTrue(slot(holder("me")).heldByMe)
        assertNull(slot(holder("me")).enginePause(now))

        // Held elsewhere without terms: paused while that device holds it.
        val held = slot(holder("b")).enginePause(now)!!
        assertEquals(GatewayPause("Pixel b", null, false), held)
        assertTrue(held.whileHeld)

        // Terms set by another device: its name, the remaining seconds, or a manual pause.
        val timed = slot(holder("b"), GatewaySlotState.Pause("b", "Laptop", remaining = 600, manual = false))
        // remaining = 600 s becomes a deadline 600_000 ms after now, and the pause's own name
        // "Laptop" wins over the holder's "Pixel b".
        assertEquals(GatewayPause("Laptop", now + 600_000, false), timed.enginePause(now))
        val manual = slot(null, GatewaySlotState.Pause("b", "", remaining = 600, manual = true))
        // A manual pause gives neither a name nor a deadline here, even though the slot is free.
        assertEquals(GatewayPause(null, null, true), manual.enginePause(now))
        // A pause this device set itself does not stop it.
        assertNull(slot(holder("me"), GatewaySlotState.Pause("me", "Mine", 600, false)).enginePause(now))
    }

    @Test
    fun sameTermsAllowsThirtySecondsOfDrift() {
        val pause = GatewayPause.of("Laptop", now + 600_000)
        // 629_999 ms later is still within the 30 s drift; exactly 630_000 ms already counts as
        // different terms, so the bound is exclusive.
        assertTrue(pause.sameTerms(GatewayPause.of("Laptop", now + 629_999)))
        assertFalse(pause.sameTerms(GatewayPause.of("Laptop", now + 630_000)))
        assertFalse(pause.sameTerms(GatewayPause.of("Phone", now + 600_000)))
        // A pause with a deadline and one without never match, even under the same name.
        assertFalse(pause.sameTerms(GatewayPause.of("Laptop")))
        assertTrue(GatewayPause.of("Laptop").sameTerms(GatewayPause.of("Laptop")))
        // A manual pause carries no deadline.
        assertEquals(GatewayPause("Laptop", null, true), GatewayPause.of("Laptop", now, manual = true))
    }

    @Test
    fun pauseTextsFollowTheTerms() {
        // The manual flag decides the short text even when a name is present.
        assertEquals("до ручного включения", GatewayPause.of("Laptop", manual = true).shortText(now))
        assertEquals("пока подключено «Laptop»", GatewayPause.of("Laptop").shortText(now))
        assertEquals("пока шлюз занят", GatewayPause.of("").shortText(now))
        assertEquals(
            "Шлюз держит «Laptop». Контур подключится сам, когда оно отключится.",
            GatewayPause.of("Laptop").summary(now),
        )
        // A manual pause without a name still gets a summary; only its opening words are checked.
        assertTrue(GatewayPause.of(null, manual = true).summary(now).startsWith("Шлюз дважды подряд закрыл сессию"))
    }
}
