/*
 * Drives InternalWizardState, the immutable state of step-by-step setup for an internal FortiGate
 * profile; each call returns a new state. advance moves on only when the current step's fields
 * pass. back steps toward the start, edited clears recorded issues, and applyIssues jumps to the
 * earliest step that owns a problem. It also checks the certificate probe: beginProbe hands out a
 * request, and finishProbe accepts only an answer for that same target. Finally, it checks that
 * ProfileValidator reports every problem as a field and message pair, in a fixed order.
 */
package com.obvato.phone.core

import com.obvato.phone.forti.CertificateCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class InternalWizardTest {
    /**
     * An empty configuration, so no other profile or exit can clash with the one being built.
     */
    private val none = ContourConfiguration()

    @Test
    fun wizardMovesOnlyPastCompleteSteps() {
        // The first advance leaves the intro, which has no fields to block it.
        var state = InternalWizardState().advance(none)
        assertEquals(InternalWizardStep.GATEWAY, state.step)

        // The second advance stays on GATEWAY and records errors for the empty name and host,
        // keyed by field.
        state = state.advance(none)
        assertEquals(InternalWizardStep.GATEWAY, state.step)
        assertEquals(listOf("Укажите название"), state.errors(ProfileField.NAME))
        assertEquals(listOf("Укажите адрес шлюза FortiGate"), state.errors(ProfileField.HOST))

        state = state.edited { copy(profile = profile.copy(name = "Office", host = "198.51.100.10")) }
        // Editing clears the recorded issues, so stale errors do not linger after a change.
        assertTrue(state.issues.isEmpty())
        // The second advance also passes the step after GATEWAY, which needs nothing typed here.
        state = state.advance(none).advance(none)
        assertEquals(InternalWizardStep.LOGIN, state.step)
        // Only this step's fields block it: the missing addresses of a later step do not.
        state = state.edited { copy(profile = profile.copy(username = "ivan"), password = "secret") }.advance(none)
        assertEquals(InternalWizardStep.ROUTES, state.step)

        state = state.advance(none)
        assertEquals(listOf("Укажите хотя бы один адрес или сеть: иначе в туннель ничего не пойдёт"), state.errors(ProfileField.ADDRESSES))
        // The text is split on semicolons and line breaks with whitespace trimmed, giving two
        // networks. The second advance passes NAMES, which an empty domain list does not block.
        state = state.edited { copy(addressesText = "10.10.0.0/16;\n 10.20.0.0/16") }.advance(none).advance(none)
        assertEquals(InternalWizardStep.REVIEW, state.step)
        assertEquals(listOf("10.10.0.0/16", "10.20.0.0/16"), state.assembledProfile.addresses)
        // REVIEW is the last step; advancing there leaves the step unchanged.
        assertEquals(InternalWizardStep.REVIEW, state.advance(none).step)

        val back = state.back()
        assertEquals(InternalWizardStep.NAMES, back.step)
        assertFalse(back.movingForward)
        val intro = InternalWizardState()
        // On the first step back returns the same object, not a copy.
        assertSame(intro, intro.back())

        // Issues found on saving send the user to the earliest step that owns one.
        val sent = state.applyIssues(listOf(ProfileIssue(ProfileField.DOMAINS, "d"), ProfileIssue(ProfileField.PASSWORD, "p")))
        assertEquals(InternalWizardStep.LOGIN, sent.step)
        assertNull(sent.failure)
    }

    @Test
    fun probeAnswersCountOnlyForTheirTarget() {
        // Any 64 hex digits serve as a SHA-256 digest for these checks.
        val digest = "ab".repeat(32)
        val start = InternalWizardState(profile = InternalProfile(host = " GW.Lan ", port = 8443))
        val (checking, request) = start.beginProbe()
        // The request keeps the raw host and port for the connection but names the target by the
        // trimmed, lowercased "host:port".
        assertEquals(GatewayProbeRequest(" GW.Lan ", 8443, "gw.lan:8443"), request)
        assertEquals(CertificateCheck.Checking, checking.probe)
        // While a probe runs, an edit that leaves the normalized target unchanged starts no new
        // one, so no request is returned.
        assertNull(checking.edited { copy(profile = profile.copy(host = "gw.lan")) }.beginProbe().second)

        // An unknown certificate is not ready until the user trusts its digest.
        val unknown = checking.finishProbe(CertificateCheck.Unknown(digest), request!!)
        assertFalse(unknown.certificateReady)
        assertTrue(unknown.trust(digest).certificateReady)

        // An answer for a host the user has since changed is dropped.
        val moved = checking.edited { copy(profile = profile.copy(host = "other.lan")) }.beginProbe().first
        // The old request's target no longer matches the edited host, so the answer is ignored and
        // the state stays Checking.
        assertEquals(CertificateCheck.Checking, moved.finishProbe(CertificateCheck.Trusted, request).probe)

        val failed = checking.finishProbe(CertificateCheck.Failed("timeout"), request)
        assertFalse(failed.certificateReady)
        // After a failed probe the user may skip the check, and a skipped check counts as ready.
        assertTrue(failed.skipProbe().certificateReady)
        // A new check forgets the skip.
        assertFalse(failed.skipProbe().beginProbe(force = true).first.probeSkipped)
    }

    @Test
    fun validatorReportsEveryProblemByField() {
        // An existing profile whose network and domain the new profile repeats.
        val lab = InternalProfile(name = "Lab", host = "198.51.100.20", addresses = listOf("172.20.0.0/16"), domains = listOf("lab"))
        val configuration = ContourConfiguration(
            profiles = listOf(lab),
            exits = listOf(ExitProfile(name = "Amsterdam", endpointHost = "203.0.113.7")),
        )
        val profile = InternalProfile(
            name = " amsterdam ",
            host = "127.0.0.1",
            port = 0,
            username = "iv\tan",
            trustedCertificates = listOf("not-a-fingerprint-at-all-really"),
            dnsServer = "dns",
            addresses = listOf("10.0.0.1/24", "0.0.0.0/4", "10.1.0.0/16", "10.1.2.0/24", "10.1.0.0/16", "203.0.113.0/24", "172.20.0.0/16"),
            domains = listOf("10.0.0.0/8", "bad!name", "lab"),
        )
        // 257 single-byte characters put the password one byte over the 256-byte limit.
        val issues = ProfileValidator.validate(profile, "x".repeat(257), configuration)
        assertEquals(
            listOf(
                ProfileField.NAME to "Такое название уже есть",
                ProfileField.HOST to "Этот адрес не может быть сервером",
                ProfileField.PORT to "Порт от 1 до 65535",
                ProfileField.USERNAME to "Логин не может содержать перевод строки или управляющие символы",
                ProfileField.PASSWORD to "Пароль длиннее 256 байт: openfortivpn его обрежет",
                ProfileField.TRUSTED_CERTIFICATES to "«not-a-fingerprint-at-all…» — не отпечаток SHA-256 (64 шестнадцатеричные цифры, можно через двоеточие)",
                ProfileField.DNS_SERVER to "DNS — это IPv4-адрес, например 10.0.0.1",
                ProfileField.ADDRESSES to "Сеть указана адресом хоста. Имелось в виду 10.0.0.0/24?",
                ProfileField.ADDRESSES to "Слишком широкая сеть: нужна маска /8 или уже",
                ProfileField.ADDRESSES to "10.1.2.0/24 пересекается с 10.1.0.0/16 в этом же списке",
                ProfileField.ADDRESSES to "10.1.0.0/16 указан дважды",
                ProfileField.ADDRESSES to "203.0.113.0/24 — адрес сервера выхода «Amsterdam»",
                ProfileField.ADDRESSES to "172.20.0.0/16 уже занят подключением «Lab»",
                ProfileField.DOMAINS to "«10.0.0.0/8» — это IP, добавьте его в список адресов",
                ProfileField.DOMAINS to "«bad!name» — не доменное имя",
                ProfileField.DOMAINS to "lab уже занят подключением «Lab»",
            ),
            issues.map { it.field to it.message },
        )

        // A stored password stands in for an empty one; the profile itself is skipped by id.
        val fine = lab.copy(username = "ivan")
        assertEquals(emptyList<ProfileIssue>(), ProfileValidator.validate(fine, "", configuration, hasStoredPassword = true))
        // Without a stored password, the same empty password is the only problem reported.
        assertEquals(listOf(ProfileIssue(ProfileField.PASSWORD, "Укажите пароль")), ProfileValidator.validate(fine, "", configuration))
    }
}
