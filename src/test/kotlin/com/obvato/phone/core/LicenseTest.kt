/*
 * Checks LicenseEngine, which loads a token from a LicenseVault and evaluates it with
 * LicenseEvaluator. The evaluation uses the production keyring, a hardware id, the build's major
 * version and a clock, and the result is published as a LicenseReport. allowsTunnels follows the
 * evaluated state, and the test expects it to be false for missing, malformed, stale and
 * upgrade-required tokens. The evaluator tests build LicenseToken from claims directly, so
 * binding, clock, term and version rules are checked one at a time.
 */
package com.obvato.phone.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseTest {
    /**
     * Counts saves, so a test can prove that a rejected install writes nothing.
     */
    private class MemoryVault(var stored: StoredLicense = StoredLicense()) : LicenseVault {
        var saves = 0
        override fun load(): StoredLicense = stored
        override fun save(stored: StoredLicense) {
            saves++
            this.stored = stored
        }
    }

    /**
     * Epoch seconds, the same unit as iat, exp, until and lastSeen in the claims below.
     */
    private val now = 1_800_000_000L
    private fun engine(vault: LicenseVault) =
        LicenseEngine(vault, LicensePolicy(LicenseKeyring.production, "hw-1"), "2.3.28", clock = { now })

    /**
     * URL-safe base64 without padding, used to build the two dot-joined parts of a token by hand.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @Test
    fun missingMalformedAndForeignTokensLeaveTunnelsBlocked() {
        val vault = MemoryVault()
        val engine = engine(vault)
        assertEquals(LicenseReport(enforced = true, state = LicenseState.Missing, claims = null), engine.report.value)
        assertFalse(engine.allowsTunnels)
        assertNotNull(engine.refusal())

        // A token signed under a key id this build does not know. LicenseToken splits on a blank
        // separator, so it, like any text, reads as malformed.
        val claims = """{"v":1,"kid":"k9","lid":"L1","type":"owner","iat":$now}"""
        // A claims part and a 64-byte filler signature, joined by a dot.
        val foreign = b64(claims.toByteArray()) + "." + b64(ByteArray(64) { 7 })
        for (text in listOf("not a licence", foreign)) {
            // On refusal install returns the error message, and nothing is stored, as the zero
            // save count confirms.
            assertEquals(LicenseTokenError.Malformed.message, engine.install(text, emptyList()))
            assertEquals(
                LicenseState.Invalid(LicenseTokenError.Malformed.message),
                LicenseEvaluator.evaluate(text, LicenseKeyring.production, "hw-1", 2, now),
            )
        }
        assertEquals(LicenseState.Missing, LicenseEvaluator.evaluate("", LicenseKeyring.production, "hw-1", 2, now))
        assertEquals(0, vault.saves)
        assertEquals(LicenseState.Missing, engine.report.value.state)
        assertFalse(engine.allowsTunnels)

        // A stored token that no longer parses reads as none, and remove() keeps the clock.
        val stored = MemoryVault(StoredLicense(foreign, clock = StoredLicense.Clock(lastSeen = now - 60)))
        val reloaded = engine(stored)
        assertEquals(LicenseState.Missing, reloaded.report.value.state)
        // remove clears the token and its list but keeps the clock mark, as the stored value
        // shows.
        reloaded.remove()
        assertEquals(StoredLicense(null, emptyList(), StoredLicense.Clock(lastSeen = now - 60)), stored.stored)
        assertFalse(reloaded.allowsTunnels)
    }

    @Test
    fun deferredEngineReportsPendingUntilLoaded() {
        // With deferLoad the report is pending and tunnels stay blocked until load() runs.
        val engine = LicenseEngine(MemoryVault(), LicensePolicy(LicenseKeyring.production, "hw-1"), "2.3.28", { now }, deferLoad = true)
        assertTrue(engine.report.value.pending)
        assertFalse(engine.allowsTunnels)
        engine.load()
        assertFalse(engine.report.value.pending)
    }

    /**
     * The defaults describe this device on major 2 with no clock mark and nothing revoked; each
     * case below changes one of them.
     */
    private fun state(claims: LicenseClaims, hw: String? = "hw-1", major: Int = 2, lastSeen: Long? = null, revoked: Set<String> = emptySet()) =
        LicenseEvaluator.evaluate(LicenseToken(claims, "t"), hw, major, now, lastSeen, revoked)

    @Test
    fun evaluatorRulesInOrder() {
        // A trial bound to hw-1, issued 100 s ago, with exp at now + 1000 and until at now + 500.
        val trial = LicenseClaims(kid = "k1", lid = "L", type = LicenseKind.TRIAL, hw = listOf("hw-1"), iat = now - 100, exp = now + 1000, until = now + 500)
        assertEquals(LicenseState.Trial(now + 500), state(trial))
        assertTrue(state(trial).allowsTunnels)

        // Binding and revocation.
        assertEquals(LicenseState.Invalid("Ключ отозван"), state(trial, revoked = setOf("L")))
        assertEquals(LicenseState.Invalid("Ключ выдан для другого компьютера"), state(trial, hw = "hw-2"))
        // A missing hardware id fails the binding just as a different id does.
        assertEquals(LicenseState.Invalid("Ключ выдан для другого компьютера"), state(trial, hw = null))
        assertEquals(LicenseState.Invalid("Ключ не привязан к компьютеру"), state(trial.copy(hw = emptyList())))
        // An owner token passes with no binding, no exp and an iat 10 000 s ahead, so the owner
        // case is settled before the clock check.
        assertEquals(LicenseState.Owner, state(trial.copy(type = LicenseKind.OWNER, hw = emptyList(), exp = null, iat = now + 10_000)))

        // Clock: a token from the future or a clock set back beyond five minutes.
        assertEquals(LicenseState.Trial(now + 500), state(trial.copy(iat = now + 300)))
        assertTrue(state(trial.copy(iat = now + 301)) is LicenseState.Invalid)
        assertTrue(state(trial, lastSeen = now + 301) is LicenseState.Invalid)

        // Terms: exp is required, until is exclusive, exp makes a token stale.
        assertTrue(state(trial.copy(exp = null)) is LicenseState.Invalid)
        assertTrue(state(trial.copy(until = null)) is LicenseState.Invalid)
        // until equal to now already counts as expired.
        assertEquals(LicenseState.Expired(LicenseKind.TRIAL), state(trial.copy(until = now)))
        // A subscription whose exp has been reached is Stale, and Stale blocks tunnels.
        assertEquals(LicenseState.Stale, state(trial.copy(type = LicenseKind.SUBSCRIPTION, exp = now)))
        assertFalse(LicenseState.Stale.allowsTunnels)

        val perpetual = trial.copy(type = LicenseKind.PERPETUAL, until = null, major = 2)
        assertEquals(LicenseState.Perpetual(2), state(perpetual))
        // A perpetual key for major 2 gives UpgradeRequired, carrying the key's major, when the
        // build is major 3.
        assertEquals(LicenseState.UpgradeRequired(2), state(perpetual, major = 3))
        assertFalse(LicenseState.UpgradeRequired(2).allowsTunnels)
        // A perpetual key without a major version is invalid.
        assertTrue(state(perpetual.copy(major = null)) is LicenseState.Invalid)
    }
}
