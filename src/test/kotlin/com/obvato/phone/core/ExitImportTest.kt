/*
 * Feeds ExitImport.parse the two forms it accepts, a wg-quick style config and a JSON object
 * tagged "contour-wg". It then checks the parsed fields and the draft exit profile that makeDraft
 * builds from them. A rejected import throws ParseException, whose message lists every problem
 * found, one per line. Keys come from WireGuardKeys, so the parser sees well-formed base64 keys.
 */
package com.obvato.phone.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ExitImportTest {
    /**
     * A real public key is needed: the parser rejects a server key that does not decode, as the
     * "abc" case below shows.
     */
    private val serverKey = WireGuardKeys.publicKey(WireGuardKeys.generatePrivateKey())!!
    private val clientKey = WireGuardKeys.generatePrivateKey()

    @Test
    fun wgQuickConfigBecomesADraft() {
        // Address holds an IPv6 and an IPv4 entry, and DNS mixes a hostname with two IPv4 servers.
        // The expectations show that only the IPv4 values are kept and that the "# the VPS" tail
        // after PublicKey is ignored.
        val text = """
            [Interface]
            PrivateKey = $clientKey
            Address = fd00::2/128, 10.8.0.2/32
            DNS = 1.1.1.1, dns.example, 9.9.9.9
            MTU = 1380

            [Peer]
            PublicKey = $serverKey   # the VPS
            Endpoint = 203.0.113.7:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        val import = ExitImport.parse(text)
        assertEquals("203.0.113.7", import.endpointHost)
        assertEquals(51820, import.endpointPort)
        assertEquals(serverKey, import.serverPublicKey)
        assertEquals("10.8.0.2", import.address)
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), import.dnsServers)
        // A wg-quick config is read as unmasked.
        assertEquals(false, import.masked)

        // The lambda is asked for a private key only when the import has none; this config carries
        // PrivateKey, so calling it fails the test.
        val draft = import.makeDraft("Amsterdam") { fail("the config has a key"); "" }
        assertEquals(clientKey, draft.privateKey)
        // The parsed IPv4 address gets a /32 suffix in the draft.
        assertEquals("10.8.0.2/32", draft.profile.tunnelAddress)
        assertEquals(1380, draft.profile.mtu)
        assertEquals(false, draft.profile.mask)
        assertEquals("Amsterdam", draft.profile.name)
        assertTrue(draft.isNew && draft.synced)
    }

    @Test
    fun contourJsonWithoutClientKeyGetsAGeneratedOne() {
        // The JSON carries no usable client key, so parse reports none and makeDraft must take the
        // key from the lambda.
        val json = """{"t":"contour-wg","host":"198.51.100.4","port":443,"serverKey":"$serverKey","clientKey":"","mtu":1300,"name":"NL"}"""
        val import = ExitImport.parse(json)
        assertNull(import.clientPrivateKey)
        // A contour-wg JSON import is read as masked, unlike the wg-quick config above.
        assertEquals(true, import.masked)
        val draft = import.makeDraft { clientKey }
        assertEquals(clientKey, draft.privateKey)
        assertEquals("NL", draft.profile.name)
        assertEquals("10.66.66.2/32", draft.profile.tunnelAddress)
    }

    /**
     * Returns the ParseException message for text that must be rejected; if parse succeeds, fail()
     * throws before the empty string is reached.
     */
    private fun problem(text: String): String =
        try {
            ExitImport.parse(text)
            fail("accepted: $text")
            ""
        } catch (e: ExitImport.ParseException) {
            e.message.orEmpty()
        }

    @Test
    fun rejectedImportsSayWhy() {
        assertEquals("Пусто: в коде нет текста", problem("  \n "))
        assertEquals("Это не настройки Контура и не конфигурация WireGuard", problem("hello"))
        // Text that only begins like a WireGuard config gets the same generic refusal as plain
        // text.
        assertEquals("Это не настройки Контура и не конфигурация WireGuard", problem("[Interface]\nPrivateKey = x"))
        assertEquals("Это не настройки Контура и не конфигурация WireGuard", problem("""{"t":"other"}"""))
        // A known tag with an unsupported "v" is refused for its version alone.
        assertEquals("Версия формата 2 не поддерживается этим приложением", problem("""{"t":"contour-wg","v":2}"""))
        // Every problem of an import is listed, one per line.
        val many = problem("""{"t":"contour-wg","host":"vps.example","port":0,"serverKey":"abc","dns":["1.1.1.1","x"],"mtu":9000}""")
        // The messages follow field order. The host must be an IPv4 literal, port 0 is out of
        // range and "abc" is not a key. Only the bad DNS entry "x" is named, and 9000 exceeds the
        // MTU ceiling of 1500.
        assertEquals(
            listOf(
                "Адрес VPS должен быть IPv4, например 203.0.113.7",
                "Порт VPS: от 1 до 65535",
                "Открытый ключ сервера не разбирается (44 символа base64)",
                "DNS «x» не IPv4",
                "MTU: от 1280 до 1500",
            ),
            many.lines(),
        )
    }
}
