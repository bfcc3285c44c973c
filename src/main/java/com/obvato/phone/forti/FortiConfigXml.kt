/*
 * Parses FortiGate tunnel configuration XML into a FortiTunnelConfiguration using a streaming SAX
 * pass. The private Handler fills its fields as element start and end events arrive, and parse
 * reads them only after the whole document has been consumed. Address, DNS and split-tunnel data
 * inside any ipv6 element are ignored. A parse failure is reported as MALFORMED, and a document
 * without an IPv4 assigned-addr is reported as NO_ASSIGNED_ADDRESS.
 */
package com.obvato.phone.forti

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/** Parses the FortiGate config XML.  */
object FortiConfigXml {
    /**
     * Parses the config XML tolerantly. Throws [FortiConfigXmlException] on
     * malformed XML or when no assigned address is present.
     */
    @Throws(FortiConfigXmlException::class)
    fun parse(data: ByteArray): FortiTunnelConfiguration {
        val handler = Handler()
        try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = false
            // Rejects any document containing a DOCTYPE; runCatching lets parsing proceed on
            // parsers that do not support this feature.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            factory.newSAXParser().parse(InputSource(ByteArrayInputStream(data)), handler)
        } catch (e: Exception) {
            // Every exception, including parser setup errors, is reported as MALFORMED, and the
            // original cause is not kept.
            throw FortiConfigXmlException(FortiConfigXmlException.Kind.MALFORMED)
        }
        val address = handler.assignedAddress
            ?: throw FortiConfigXmlException(FortiConfigXmlException.Kind.NO_ASSIGNED_ADDRESS)
        return FortiTunnelConfiguration(
            address,
            handler.dnsServers,
            handler.dnsSuffixes,
            handler.routes,
            handler.fos,
            handler.tunnelMethod,
        )
    }

    private class Handler : DefaultHandler() {
        var assignedAddress: String? = null
        val dnsServers = mutableListOf<String>()
        val dnsSuffixes = mutableListOf<String>()
        val routes = mutableListOf<FortiTunnelConfiguration.Route>()
        var fos: Triple<Int, Int, Int>? = null
        var tunnelMethod: String? = null
        /**
         * Counts currently open ipv6 elements so that nested ones are handled; any non-zero value
         * means the parser is inside an IPv6 section.
         */
        private var ipv6Depth = 0
        /**
         * Becomes true only when split-tunnel-info opens outside an ipv6 section, so addr elements
         * under IPv6 split tunnels add no routes.
         */
        private var inSplitTunnel = false

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            // tunnel-method and fos are read at any depth, including inside ipv6, and a later
            // element overwrites an earlier one.
            when (qName) {
                "assigned-addr" -> if (ipv6Depth == 0) {
                    // The first assigned-addr with an ipv4 attribute wins, and later ones are
                    // ignored.
                    attributes.getValue("ipv4")?.let { if (assignedAddress == null) assignedAddress = it }
                }
                "split-tunnel-info" -> inSplitTunnel = ipv6Depth == 0
                "dns" -> if (ipv6Depth == 0) {
                    attributes.getValue("ip")?.let { if (it.isNotEmpty() && it != "0.0.0.0") dnsServers += it }
                    attributes.getValue("domain")?.let { if (it.isNotEmpty()) dnsSuffixes += it }
                }
                "addr" -> if (inSplitTunnel) {
                    val ip = attributes.getValue("ip")
                    val mask = attributes.getValue("mask")
                    // An addr that lacks either ip or mask is silently dropped.
                    if (ip != null && mask != null) routes += FortiTunnelConfiguration.Route(ip, mask)
                }
                "tunnel-method" -> tunnelMethod = attributes.getValue("value")
                "fos" -> {
                    // fos is set only when major parses as an integer; a missing or non-numeric
                    // minor or patch becomes 0, so major="7" minor="2" gives Triple(7, 2, 0).
                    val major = attributes.getValue("major")?.toIntOrNull()
                    if (major != null) {
                        fos = Triple(major,
                            attributes.getValue("minor")?.toIntOrNull() ?: 0,
                            attributes.getValue("patch")?.toIntOrNull() ?: 0)
                    }
                }
                "ipv6" -> ipv6Depth++
            }
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            // The ipv6 depth is clamped at zero, so an unmatched closing tag cannot make it
            // negative.
            when (qName) {
                "ipv6" -> ipv6Depth = maxOf(ipv6Depth - 1, 0)
                "split-tunnel-info" -> inSplitTunnel = false
            }
        }
    }
}
