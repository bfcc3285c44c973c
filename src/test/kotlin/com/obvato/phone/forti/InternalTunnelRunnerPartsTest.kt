/*
 * Tests three parts of InternalTunnelRunner one at a time: readerLoop, watchLiveEvents and
 * learnDomainsProbe. Each test fills a FortiTunnelClient's channels by hand, and the connector
 * only throws, so nothing here reaches a network. A fake embedding records the packets handed on
 * and counts disconnects, and the runner's record callback appends to log. JUnit builds a fresh
 * instance for each test, so log, toEmbedding and disconnected start empty every time.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.InternalTunnelConfiguration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The runner's split parts it now calls: reader loop, session end and domain probing. */
class InternalTunnelRunnerPartsTest {
    /**
     * The tunnel's own address: the destination of the probe answers and the source of the
     * runner's echo request.
     */
    private val local = byteArrayOf(10, 212.toByte(), 134.toByte(), 7)
    private val peer = byteArrayOf(10, 0, 0, 1)
    private val dnsServer = byteArrayOf(10, 0, 0, 53)
    private val log = mutableListOf<String>()
    private val toEmbedding = mutableListOf<ByteArray>()
    private var disconnected = 0

    /**
     * Fake embedding: only gatewayDisconnected and gatewayPacket keep anything, and the tests
     * assert on just those two.
     */
    private val embedding = object : GatewayEmbedding {
        override fun gatewayConnected(address: ByteArray, dns: List<String>, mtu: Int) = Unit
        override fun gatewayDisconnected() { disconnected++ }
        override fun gatewayPacket(packet: ByteArray) { toEmbedding += packet }
        override fun gatewayLearned(addresses: List<String>) = Unit
    }

    /**
     * Every connect attempt fails, so a client from client() is never dialled; the tests feed its
     * incoming and events channels directly.
     */
    private val connector = object : FortiConnector {
        override suspend fun connect(host: String, port: Int, trust: FortiTlsTrust): FortiByteStream =
            throw FortiConnectException.ConnectionFailed("no network in this test")
    }

    /**
     * No tunnel platform (null) and a scope on a bare Job; the record lambda is what fills log.
     */
    private val runner = InternalTunnelRunner(
        InternalTunnelConfiguration(UUID.randomUUID(), host = "127.0.0.1", username = "ann"),
        connector, null, CoroutineScope(Job()), { _, _ -> }, { log += it }, embedding = embedding,
    )

    private fun client() = FortiTunnelClient(connector, "127.0.0.1", credentials = FortiCredentials("ann", "pw"))

    @Test
    fun readerKeepsProbeAnswersAndPassesTheRestOn(): Unit = runBlocking {
        val client = client()
        // Sent to DnsProbe.SOURCE_PORT with id 0x1234, this reply is kept in runner.dnsAnswers and
        // is not passed to the embedding.
        val answer = IpUdp.build(dnsServer, 53, local, DnsProbe.SOURCE_PORT, dnsReply(0x1234, "intra.example", byteArrayOf(10, 1, 2, 3)))
        // The same kind of reply to port 40000 is ordinary traffic, so it goes on to the embedding
        // as the first packet.
        val sameReplyOtherPort = IpUdp.build(dnsServer, 53, local, 40000, dnsReply(0x1235, "intra.example", byteArrayOf(10, 1, 2, 4)))
        // Byte 20 is the ICMP type right after the 20-byte IPv4 header; setting it to 0 turns the
        // runner's echo request into an echo reply. The runner swallows it and logs one line
        // naming the peer.
        val echoReply = runner.echoRequest(peer, local).also { it[20] = 0 }
        val traffic = byteArrayOf(0x45, 0, 0, 20) + ByteArray(16)
        for (packet in listOf(answer, echoReply, sameReplyOtherPort, traffic)) client.incoming.trySend(packet)
        // Closing the channel lets readerLoop drain the four packets and then return, so the call
        // below finishes.
        client.incoming.close()

        readerLoop(client, runner, peer, local)

        assertEquals(mapOf(0x1234 to listOf("10.1.2.3")), runner.dnsAnswers.toMap())
        assertEquals(2, toEmbedding.size)
        assertArrayEquals(sameReplyOtherPort, toEmbedding[0])
        assertArrayEquals(traffic, toEmbedding[1])
        // rx counts only the bytes handed to the embedding; the swallowed DNS answer and echo
        // reply add nothing.
        assertEquals((sameReplyOtherPort.size + traffic.size).toLong(), runner.rx.get())
        assertTrue(log.single().contains("10.0.0.1"))
    }

    @Test
    fun sessionEndTellsTheSupervisorWhetherTheGatewayClosedIt(): Unit = runBlocking {
        val byGateway = client()
        // LinkOpened followed by Terminated is the gateway ending a live session, so
        // closedByGateway is true.
        byGateway.events.trySend(PppEvent.LinkOpened)
        byGateway.events.trySend(PppEvent.Terminated("шлюз закрыл сессию"))
        byGateway.events.close()
        runner.watchLiveEvents(byGateway)

        val silent = client()
        // An EchoTimeout alone is a silent loss, so closedByGateway is false.
        silent.events.trySend(PppEvent.EchoTimeout)
        silent.events.close()
        runner.watchLiveEvents(silent)

        // Each watched session puts one entry on runner.ended, calls gatewayDisconnected once and
        // logs one line, which gives the counts of 2 below.
        val first = runner.ended.tryReceive().getOrThrow()
        assertTrue(first.client === byGateway && first.closedByGateway)
        val second = runner.ended.tryReceive().getOrThrow()
        assertTrue(second.client === silent && !second.closedByGateway)
        assertEquals(2, disconnected)
        assertEquals(2, log.size)
    }

    @Test
    fun dnsQueryIdWrapsAtSixteenBits(): Unit = runBlocking {
        val found = ConcurrentHashMap.newKeySet<String>()
        // Starting at 0xFFFF with an answer already stored under that id lets the first probe
        // finish at once without any reply.
        runner.nextDnsId.set(0xFFFF)
        runner.dnsAnswers[0xFFFF] = listOf("10.1.2.3")
        runner.learnDomainsProbe(local, listOf(dnsServer), "intra.example", found, client())
        // The next id is 1, not 0x10000, which a 16-bit DNS header would carry as 0.
        assertEquals(1, runner.nextDnsId.get())
        // The second probe uses id 1, finds this answer and takes it out of dnsAnswers, as the
        // last assertion checks.
        runner.dnsAnswers[1] = listOf("10.1.2.4")
        runner.learnDomainsProbe(local, listOf(dnsServer), "intra.example", found, client())
        assertEquals(setOf("10.1.2.3", "10.1.2.4"), found.toSet())
        assertFalse(runner.dnsAnswers.containsKey(1))
    }

    /** A DNS response with one A record, its name given as a pointer to the question. */
    private fun dnsReply(id: Int, name: String, address: ByteArray): ByteArray {
        val question = DnsProbe.question(name, id)!!
        // Header flags 0x81 0x80 mark a response with recursion desired and available.
        question[2] = 0x81.toByte()
        question[3] = 0x80.toByte()
        // Byte 7 is the low byte of the answer count, which is set to one.
        question[7] = 1
        // Name pointer C0 0C to the question at offset 12, then type A, class IN, TTL 60, data
        // length 4 and the address.
        return question + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + address
    }
}
