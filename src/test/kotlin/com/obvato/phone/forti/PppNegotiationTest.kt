/*
 * Drives PppSession as a clock-free state machine. start, receive, tick and close all take the
 * current time in seconds and return PppOutput lists, so timers are tested by passing larger
 * numbers rather than by waiting. Transmit outputs are decoded by sent() back into a protocol
 * number and a ControlPacket, and events() picks out the PppEvents. lcp and ipcp build framed
 * packets from the gateway. The tests follow LCP opening, then IPCP filling in addresses and DNS,
 * then IP data, timers, an open link answering the gateway, termination, and the codecs
 * underneath.
 */
package com.obvato.phone.forti

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** LCP and IPCP as PppSession runs them through ControlProtocol, LcpPolicy and IpcpPolicy. */
class PppNegotiationTest {
    /**
     * Our LCP magic number, which shows up as option 5 of our Configure-Request and as the data of
     * our echo requests.
     */
    private val magic = 0x11223344L
    /**
     * The address sent as IPCP option 3, which the session keeps through every renewed request.
     */
    private val local = ip(10, 0, 0, 5)

    /**
     * maxConfigure limits how many Configure-Requests go out before Failed; echoInterval uses the
     * same seconds as the clock values passed in.
     */
    private fun session(
        maxConfigure: Int = 10,
        echoInterval: Double = 0.0,
    ) = PppSession(PppConfiguration(
        requestedAddress = local, requestDns = true, magic = magic,
        maxConfigure = maxConfigure, echoInterval = echoInterval,
    ))

    // --- the job: from the first Configure-Request to an open network carrying IP ---

    @Test
    fun negotiatesLcpThenIpcpAndCarriesIp() {
        val s = session()
        // start sends one LCP Configure-Request (code 1, identifier 1) with MRU option 1 set to
        // 0x054A, which is 1354, and our magic as option 5.
        val lcpRequest = sent(s.start(0.0)).single()
        assertEquals(0xC021, lcpRequest.protocol)
        assertEquals(1, lcpRequest.packet.code)
        assertEquals(1, lcpRequest.packet.identifier)
        assertArrayEquals(options(1 to byteArrayOf(0x05, 0x4A), 5 to byteArrayOf(0x11, 0x22, 0x33, 0x44)), lcpRequest.packet.data)

        // An Ack of our request on its own opens nothing; the gateway's request still has to be
        // acknowledged.
        assertTrue(s.receive(lcp(2, 1, lcpRequest.packet.data), 0.1).isEmpty())
        // The gateway offers MRU 0x0578, which is 1400, a zeroed option 2 and its own magic; all
        // three are accepted as they are.
        val gatewayLcp = options(1 to byteArrayOf(0x05, 0x78), 2 to ByteArray(4), 5 to byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte()))
        // Acknowledging the gateway's request after ours was acknowledged opens LCP. One receive
        // yields the Ack, LinkOpened and the first IPCP request.
        val opened = s.receive(lcp(1, 7, gatewayLcp), 0.2)
        val ack = sent(opened)[0]
        assertEquals(2, ack.packet.code)
        assertEquals(7, ack.packet.identifier)
        assertArrayEquals(gatewayLcp, ack.packet.data)
        assertTrue(events(opened).contains(PppEvent.LinkOpened))

        // IPCP starts once LCP is open: the XML address plus zero DNS placeholders.
        val ipcpRequest = sent(opened)[1]
        assertEquals(0x8021, ipcpRequest.protocol)
        // Options 129 and 131 ask for primary and secondary DNS with zero addresses, so the
        // gateway can Nak them with real ones.
        assertArrayEquals(options(3 to local, 129 to ByteArray(4), 131 to ByteArray(4)), ipcpRequest.packet.data)

        val dns1 = ip(10, 0, 0, 53)
        val dns2 = ip(10, 0, 0, 54)
        // A Configure-Nak (code 3) carrying DNS values makes the session send a new request with
        // those values put in.
        val renewed = sent(s.receive(ipcp(3, ipcpRequest.packet.identifier, options(129 to dns1, 131 to dns2)), 0.3)).single()
        assertArrayEquals(options(3 to local, 129 to dns1, 131 to dns2), renewed.packet.data)
        // An Ack of the renewed request is silent, because the gateway's IPCP request has not been
        // acknowledged yet.
        assertTrue(s.receive(ipcp(2, renewed.packet.identifier, renewed.packet.data), 0.4).isEmpty())

        val last = s.receive(ipcp(1, 9, options(3 to ip(10, 0, 0, 1))), 0.5)
        assertEquals(2, sent(last).single().packet.code)
        val info = (events(last).single() as PppEvent.NetworkOpened).info
        assertEquals(PppNetworkInfo(local, ip(10, 0, 0, 1), dns1, dns2, 0x0578), info)
        assertTrue(s.isNetworkUp)

        val packet = byteArrayOf(0x45, 1, 2, 3)
        // Outgoing IP gets only the two-byte protocol 0x0021, with no FF 03 prefix in front.
        assertArrayEquals(byteArrayOf(0x00, 0x21) + packet, s.send(packet))
        val inbound = s.receive(byteArrayOf(0x00, 0x21) + packet, 0.6).single() as PppOutput.Ip
        assertArrayEquals(packet, inbound.bytes)
    }

    // --- what the policies make of the gateway's options ---

    @Test
    fun gatewayLcpOptionsAreRejectedOrNakedByPolicy() {
        val s = session()
        val request = sent(s.start(0.0)).single()
        // Authentication (PAP) is not ours to accept: only that option goes back in a Reject.
        val pap = 3 to byteArrayOf(0xC0.toByte(), 0x23)
        // Option 3 with C0 23 asks for PAP authentication. The reply is a Configure-Reject (code
        // 4) that lists only that option, although the MRU beside it was acceptable.
        val rejected = sent(s.receive(lcp(1, 4, options(1 to byteArrayOf(0x05, 0xDC.toByte()), pap)), 0.1)).single()
        assertEquals(4, rejected.packet.code)
        assertArrayEquals(options(pap), rejected.packet.data)
        // Our own magic coming back is a loop: NAK with another one.
        val naked = sent(s.receive(lcp(1, 5, options(5 to byteArrayOf(0x11, 0x22, 0x33, 0x44))), 0.2)).single()
        assertEquals(3, naked.packet.code)
        val offered = PppOption.parseList(naked.packet.data)!!.single()
        assertEquals(5, offered.type)
        assertNotEquals(magic, u32(offered.value))
        // Neither refusal opened anything, and our request is still pending.
        s.receive(lcp(2, request.packet.identifier, request.packet.data), 0.3)
        assertNull(s.networkInfo)
    }

    @Test
    fun ackMustEchoTheCurrentRequestAndIpcpWaitsForLcp() {
        val s = session()
        val request = sent(s.start(0.0)).single()
        // IPCP before LCP is open is dropped without a reply.
        assertTrue(s.receive(ipcp(1, 1, options(3 to ip(10, 0, 0, 1))), 0.05).isEmpty())
        // Same identifier but other option bytes: not an Ack of our request.
        s.receive(lcp(2, 1, options(1 to byteArrayOf(0x05, 0x4A))), 0.1)
        // The gateway's request is acknowledged, but with our side still unacknowledged no
        // LinkOpened is raised.
        val afterGateway = s.receive(lcp(1, 2, ByteArray(0)), 0.2)
        assertTrue(events(afterGateway).isEmpty())
        // The matching Ack opens the link.
        val opened = s.receive(lcp(2, request.packet.identifier, request.packet.data), 0.3)
        assertTrue(events(opened).contains(PppEvent.LinkOpened))
    }

    @Test
    fun peerRejectOfDnsStopsAskingForIt() {
        val s = session()
        val ipcpRequest = openLink(s)
        // A Configure-Reject (code 4) of option 129 yields a new request with a fresh identifier
        // that carries only the address; both DNS options are gone.
        val next = sent(s.receive(ipcp(4, ipcpRequest.packet.identifier, options(129 to ByteArray(4))), 1.0)).single()
        assertArrayEquals(options(3 to local), next.packet.data)
        assertNotEquals(ipcpRequest.packet.identifier, next.packet.identifier)
    }

    // --- timers ---

    @Test
    fun configureRequestIsResentEachIntervalThenFails() {
        // With maxConfigure 3, the request goes out at 0 s, 1 s and 2 s, and the tick at 3 s gives
        // Failed and sends nothing.
        val s = session(maxConfigure = 3)
        val first = sent(s.start(0.0)).single()
        // Half a second is under the one-second resend interval these ticks show, so nothing is
        // sent.
        assertTrue(s.tick(0.5).isEmpty())
        val second = sent(s.tick(1.0)).single()
        assertEquals(1, second.packet.code)
        // Each resend uses the next identifier, so a late Ack of an older request would not match
        // it.
        assertEquals(first.packet.identifier + 1, second.packet.identifier)
        assertEquals(1, sent(s.tick(2.0)).size)
        val failed = s.tick(3.0)
        assertTrue(sent(failed).isEmpty())
        assertTrue(events(failed).single() is PppEvent.Failed)
        // Once the session has failed, later ticks produce nothing.
        assertTrue(s.tick(10.0).isEmpty())
    }

    @Test
    fun echoKeepaliveEndsAfterMissesAndAReplyResetsIt() {
        val s = session(echoInterval = 15.0)
        val ipcpRequest = openLink(s)
        // The IPCP Ack and the gateway's empty IPCP request at time 0 open the network, which
        // starts the echo timer.
        s.receive(ipcp(2, ipcpRequest.packet.identifier, ipcpRequest.packet.data), 0.0)
        assertTrue(events(s.receive(ipcp(1, 1, ByteArray(0)), 0.0)).single() is PppEvent.NetworkOpened)
        var now = 15.0
        repeat(2) {
            val echo = sent(s.tick(now)).single()
            assertEquals(9, echo.packet.code)
            // An Echo-Request (code 9) carries our magic and nothing else.
            assertArrayEquals(LcpPolicy.bytes32(magic), echo.packet.data)
            now += 15.0
        }
        // An Echo-Reply (code 10) just before the third tick clears the count of missed echoes.
        s.receive(lcp(10, 99, LcpPolicy.bytes32(0xCAFEBABE)), now - 1)
        repeat(3) {
            assertEquals(9, sent(s.tick(now)).single().packet.code)
            now += 15.0
        }
        // After the reply, three more echoes go unanswered, and the fourth tick gives EchoTimeout
        // alone, with no fresh echo.
        assertEquals(listOf<PppEvent>(PppEvent.EchoTimeout), events(s.tick(now)))
    }

    // --- an open link answering the gateway ---

    @Test
    fun openLinkAnswersEchoUnknownCodesAndProtocols() {
        val s = session()
        openLink(s)
        // An Echo-Request (code 9) is answered with code 10 and the same identifier; the gateway's
        // magic is replaced by ours and the trailing bytes are returned unchanged.
        val reply = sent(s.receive(lcp(9, 0x42, LcpPolicy.bytes32(0xCAFEBABE) + byteArrayOf(1, 2)), 1.0)).single()
        assertEquals(10, reply.packet.code)
        assertEquals(0x42, reply.packet.identifier)
        assertArrayEquals(LcpPolicy.bytes32(magic) + byteArrayOf(1, 2), reply.packet.data)

        val unknown = lcp(0x0F, 3, byteArrayOf(7))
        // The unknown code 0x0F gets a Code-Reject (code 7) that quotes the whole LCP packet,
        // which is the frame minus its two protocol bytes.
        val codeReject = sent(s.receive(unknown, 1.1)).single()
        assertEquals(7, codeReject.packet.code)
        assertArrayEquals(unknown.copyOfRange(2, unknown.size), codeReject.packet.data)

        // The unknown protocol 0x8057 is answered over LCP with a Protocol-Reject (code 8) that
        // holds the protocol number followed by the body.
        val protocolReject = sent(s.receive(byteArrayOf(0x80.toByte(), 0x57, 1, 2), 1.2)).single()
        assertEquals(0xC021, protocolReject.protocol)
        assertEquals(8, protocolReject.packet.code)
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x57, 1, 2), protocolReject.packet.data)

        // If the gateway rejects IPCP itself, the session fails, and after that even an
        // Echo-Request gets no answer.
        val ipcpRejected = s.receive(lcp(8, 4, byteArrayOf(0x80.toByte(), 0x21)), 1.3)
        assertTrue(events(ipcpRejected).single() is PppEvent.Failed)
        assertTrue(s.receive(lcp(9, 5, LcpPolicy.bytes32(1)), 1.4).isEmpty())
    }

    @Test
    fun terminateFromGatewayIsAckedAndCloseSendsIpcpThenLcpTerminate() {
        val byGateway = session()
        openLink(byGateway)
        // A Terminate-Request (code 5) is acknowledged with code 6 under the same identifier and
        // raises Terminated.
        val out = byGateway.receive(lcp(5, 0x33, ByteArray(0)), 1.0)
        val ack = sent(out).single()
        assertEquals(6, ack.packet.code)
        assertEquals(0x33, ack.packet.identifier)
        assertTrue(events(out).single() is PppEvent.Terminated)

        val byClient = session()
        openLink(byClient)
        val closing = byClient.close(1.0)
        // close() ends IPCP before LCP, sending each a Terminate-Request (code 5), and its last
        // event is Terminated.
        assertEquals(listOf(0x8021 to 5, 0xC021 to 5), sent(closing).map { it.protocol to it.packet.code })
        assertTrue(events(closing).last() is PppEvent.Terminated)
        // After close, send refuses IP and returns null.
        assertNull(byClient.send(byteArrayOf(0x45)))
    }

    // --- the codecs the machine rests on ---

    @Test
    fun framesAndPacketsDecodeTolerantlyOrNotAtAll() {
        // From the gateway: an FF 03 prefix and a one-byte protocol (PFC) are accepted.
        val split = PppPacket.split(byteArrayOf(0xFF.toByte(), 0x03, 0x21, 0x45))!!
        // The FF 03 prefix is skipped and the single byte 0x21 is read as protocol 0x0021.
        assertEquals(0x21, split.protocolNumber)
        assertArrayEquals(byteArrayOf(0x45), split.body)
        // A prefix with no protocol after it and a lone byte of a two-byte protocol both give
        // null.
        assertNull(PppPacket.split(byteArrayOf(0xFF.toByte(), 0x03)))
        assertNull(PppPacket.split(byteArrayOf(0xC0.toByte())))

        // Bytes past the length field are dropped; a length beyond the body or below 4 is refused.
        assertArrayEquals(byteArrayOf(9), ControlPacket.parse(byteArrayOf(1, 1, 0, 5, 9, 8))!!.data)
        // A length of 9 on five bytes runs past the body, and a length of 3 is shorter than the
        // four-byte header; both give null.
        assertNull(ControlPacket.parse(byteArrayOf(1, 1, 0, 9, 9)))
        assertNull(ControlPacket.parse(byteArrayOf(1, 1, 0, 3)))

        // An option that claims 4 bytes when only 3 remain is refused, and so is an option length
        // of 1, which is below its own two-byte header.
        assertNull(PppOption.parseList(byteArrayOf(1, 4, 5)))
        assertNull(PppOption.parseList(byteArrayOf(1, 1)))
        // A malformed option list gets no reply at all.
        val s = session()
        s.start(0.0)
        // An option list that does not parse means the request is ignored, with no Ack, Nak or
        // Reject sent back.
        assertTrue(s.receive(lcp(1, 2, byteArrayOf(1, 9, 0)), 0.1).isEmpty())
    }

    // --- helpers ---

    private class Sent(val protocol: Int, val packet: ControlPacket)

    /**
     * The !! marks assume every frame the session transmits splits and parses; a malformed one
     * makes the test throw.
     */
    private fun sent(outputs: List<PppOutput>): List<Sent> = outputs.filterIsInstance<PppOutput.Transmit>().map {
        val split = PppPacket.split(it.bytes)!!
        Sent(split.protocolNumber, ControlPacket.parse(split.body)!!)
    }

    private fun events(outputs: List<PppOutput>): List<PppEvent> =
        outputs.filterIsInstance<PppOutput.Event>().map { it.event }

    /** Opens LCP with an empty gateway request; returns the first IPCP Configure-Request. */
    private fun openLink(s: PppSession): Sent {
        val request = sent(s.start(0.0)).single()
        s.receive(lcp(2, request.packet.identifier, request.packet.data), 0.0)
        // The gateway's empty Configure-Request opens LCP; from the outputs, only the IPCP request
        // is returned.
        return sent(s.receive(lcp(1, 1, ByteArray(0)), 0.0)).single { it.protocol == 0x8021 }
    }

    /**
     * Builds a complete PPP frame carrying an LCP packet, as if it came from the gateway.
     */
    private fun lcp(code: Int, id: Int, data: ByteArray) = PppPacket.make(0xC021, ControlPacket(code, id, data).encode())
    private fun ipcp(code: Int, id: Int, data: ByteArray) = PppPacket.make(0x8021, ControlPacket(code, id, data).encode())
    /**
     * Options are written in the given order, and the byte comparisons rely on that order.
     */
    private fun options(vararg o: Pair<Int, ByteArray>) = PppOption.encodeList(o.map { PppOption(it.first, it.second) })
    private fun ip(a: Int, b: Int, c: Int, d: Int) = byteArrayOf(a.toByte(), b.toByte(), c.toByte(), d.toByte())
}
