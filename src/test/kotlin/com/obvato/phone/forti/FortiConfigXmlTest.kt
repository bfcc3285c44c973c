/*
 * Feeds FortiConfigXml.parse byte arrays of the gateway's tunnel configuration and checks the
 * FortiTunnelConfiguration it returns, or the kind on the FortiConfigXmlException it throws. The
 * cases pin down which elements count: only the ipv4 section supplies the address, DNS servers and
 * routes, the first assigned address wins, and DNS entries with no usable server are dropped.
 */
package com.obvato.phone.forti

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

/** The gateway's `/remote/fortisslvpn_xml` document. */
class FortiConfigXmlTest {

    @Test
    fun readsAddressDnsRoutesAndVersionOutsideIpv6() {
        val xml = """
            <?xml version="1.0" encoding="utf-8"?>
            <sslvpn-tunnel ver="2" dtls="1">
              <fos platform="FGVM64" major="7" minor="2"/>
              <tunnel-method value="ppp"/>
              <ipv4>
                <dns ip="10.0.0.53"/>
                <dns ip="0.0.0.0" domain="corp.example"/>
                <dns ip="" domain=""/>
                <assigned-addr ipv4="10.212.134.7"/>
                <assigned-addr ipv4="10.212.134.8"/>
                <split-tunnel-info>
                  <addr ip="10.0.0.0" mask="255.0.0.0"/>
                  <addr ip="192.168.5.0"/>
                </split-tunnel-info>
                <addr ip="172.16.0.0" mask="255.240.0.0"/>
              </ipv4>
              <ipv6>
                <assigned-addr ipv4="10.9.9.9" ipv6="fd00::7"/>
                <dns ip="10.9.9.53"/>
                <split-tunnel-info><addr ip="10.9.0.0" mask="255.255.0.0"/></split-tunnel-info>
              </ipv6>
            </sslvpn-tunnel>
        """.trimIndent().toByteArray()
        val cfg = FortiConfigXml.parse(xml)
        // Of the two assigned-addr elements the first is taken; the ipv6 section's address is
        // ignored.
        assertEquals("10.212.134.7", cfg.assignedAddress)
        assertEquals(listOf("10.0.0.53"), cfg.dnsServers)
        assertEquals(listOf("corp.example"), cfg.dnsSuffixes)
        // The split-tunnel addr without a mask is dropped, and the addr placed directly under ipv4
        // is not read as a route.
        assertEquals(listOf(FortiTunnelConfiguration.Route("10.0.0.0", "255.0.0.0")), cfg.routes)
        // A missing patch attribute counts as 0.
        assertEquals(Triple(7, 2, 0), cfg.fosVersion)
        assertEquals("ppp", cfg.tunnelMethod)
    }

    @Test
    fun missingAddressAndBadDocumentsAreTypedErrors() {
        // An address only inside ipv6, with DNS outside ipv4, still counts as having no address.
        assertKind(FortiConfigXmlException.Kind.NO_ASSIGNED_ADDRESS,
            "<sslvpn-tunnel><ipv6><assigned-addr ipv4=\"10.1.1.1\"/></ipv6><dns ip=\"10.0.0.1\"/></sslvpn-tunnel>")
        assertKind(FortiConfigXmlException.Kind.MALFORMED, "<sslvpn-tunnel><assigned-addr ipv4=\"10.1.1.1\">")
        assertKind(FortiConfigXmlException.Kind.MALFORMED, "HTTP login page")
        // A DOCTYPE (and with it any entity) is refused outright.
        assertKind(FortiConfigXmlException.Kind.MALFORMED,
            "<?xml version=\"1.0\"?><!DOCTYPE t [<!ENTITY a \"10.1.1.1\">]><t><assigned-addr ipv4=\"&a;\"/></t>")
    }

    @Test
    fun optionalPartsMayBeAbsent() {
        // The root element's name is not checked. A fos element with only a minor number gives no
        // version, and without tunnel-method the method is null.
        val cfg = FortiConfigXml.parse("<t><assigned-addr ipv4=\"10.1.1.1\"/><fos minor=\"4\"/></t>".toByteArray())
        assertEquals(emptyList<String>(), cfg.dnsServers)
        assertNull(cfg.fosVersion)
        assertNull(cfg.tunnelMethod)
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a document that parses
     * fails the test.
     */
    private fun assertKind(kind: FortiConfigXmlException.Kind, xml: String) {
        try {
            FortiConfigXml.parse(xml.toByteArray())
            fail("parsed: $xml")
        } catch (e: FortiConfigXmlException) {
            assertEquals(kind, e.kind)
        }
    }
}
