/*
 * Runs one PPP control-protocol negotiation as a state machine driven entirely by its caller: open
 * starts it, receive takes each incoming body of this protocol number, tick is called with the
 * current time, and close ends it. Every call returns a fresh ControlOutput with the frames to
 * send and the events to report. The caller must watch nextDeadline and pass tick, open and
 * receive times from one clock. Option choices belong to policy, which judges the gateway's
 * requests and supplies, and after Nak or Reject adjusts, the options we request.
 */
package com.obvato.phone.forti

import com.obvato.phone.core.tr

/**
 * Полуконечная машина согласования LCP/IPCP (упрощённый RFC 1661).
 *
 * Чистая логика: вход — байты протокола и время, выход —
 * [ControlOutput]; ни сокеты, ни системное время машина не трогает.
 * Таймеры ведёт окружение через [tick].
 */
internal class ControlProtocol(
    val protocolNumber: Int,
    private val policy: OptionPolicy,
    var restartInterval: Double = 3.0,
    var maxConfigure: Int = 10,
    var maxFailure: Int = 10,
) {
    /**
     * Changes only inside this class; reset is the only outside way back to INITIAL.
     */
    var state = ControlState.INITIAL
        private set
    val isOpened: Boolean get() = state == ControlState.OPENED
    /** Абсолютное время следующей переотправки; null, если таймер не взведён. */
    var nextDeadline: Double? = null
        private set

    /**
     * Shared by Configure-Requests and Terminate-Requests, so each request of either kind takes
     * the next value.
     */
    private var identifier = 0
    /**
     * Configure sends still allowed; set to maxConfigure whenever negotiation restarts and
     * decremented on every send, including the first. With maxConfigure 10 the request goes out 10
     * times, and the tick after the tenth reports Failed.
     */
    private var restartCount = 0
    /**
     * Counts Naks and Rejects, both sent and received, and is cleared by open and on entering
     * OPENED; with maxFailure 10, the eleventh fails the negotiation.
     */
    private var failureCount = 0
    // Состояние исходящего запроса для сверки с ответами шлюза.
    private var requestIdentifier = 0
    /**
     * onConfigureAck needs both the identifier and these exact bytes to match; Nak and Reject are
     * matched by identifier only.
     */
    private var requestData = ByteArray(0)

    /** Свежий идентификатор (по кругу в пределах 0…255). */
    fun nextIdentifier(): Int {
        // Wraps 255 to 0; the first call on a new instance returns 1.
        identifier = (identifier + 1) and 0xFF
        return identifier
    }

    /**
     * Clears neither the counters nor identifier; open re-arms the counters, and the identifier
     * sequence carries on.
     */
    fun reset() {
        state = ControlState.INITIAL
        nextDeadline = null
    }

    /** Начать согласование: отправить Configure-Request. */
    fun open(now: Double): ControlOutput {
        val output = ControlOutput()
        // A second open while negotiating or opened returns empty output and changes nothing.
        if (state != ControlState.INITIAL && state != ControlState.STOPPED) return output
        restartCount = maxConfigure
        failureCount = 0
        sendConfigureRequest(now, output)
        state = ControlState.REQ_SENT
        return output
    }

    /** Отправить Terminate-Request; повторов по таймеру нет. */
    fun close(): ControlOutput {
        val output = ControlOutput()
        // Closing an idle or already stopped machine sends nothing, so no second Terminate-Request
        // goes out.
        if (state == ControlState.INITIAL || state == ControlState.STOPPED) return output
        if (state == ControlState.OPENED) {
            output.events += ControlEvent.Closed(tr("закрыто клиентом"))
        }
        output.packets += packet(ControlPacket.Code.TERMINATE_REQUEST, nextIdentifier(), ByteArray(0))
        state = ControlState.STOPPED
        // Clearing the deadline means tick never resends the Terminate-Request, and receive
        // ignores the gateway's Terminate-Ack in every state.
        nextDeadline = null
        return output
    }

    /** Пришёл PPP-пакет этого протокола. */
    fun receive(body: ByteArray, now: Double): ControlOutput {
        val output = ControlOutput()
        // A malformed body is dropped silently, before any state check.
        val packet = ControlPacket.parse(body) ?: return output
        if (state == ControlState.INITIAL) return output
        // A stopped machine still answers a Terminate-Request, echoing its identifier, and ignores
        // everything else.
        if (state == ControlState.STOPPED) {
            if (packet.code == ControlPacket.Code.TERMINATE_REQUEST) {
                output.packets += this.packet(
                    ControlPacket.Code.TERMINATE_ACK, packet.identifier, ByteArray(0),
                )
            }
            return output
        }
        when (packet.code) {
            ControlPacket.Code.CONFIGURE_REQUEST -> onConfigureRequest(packet, now, output)
            ControlPacket.Code.CONFIGURE_ACK -> onConfigureAck(packet, now, output)
            ControlPacket.Code.CONFIGURE_NAK, ControlPacket.Code.CONFIGURE_REJECT ->
                onConfigureNakOrReject(packet, now, output)
            ControlPacket.Code.TERMINATE_REQUEST -> onTerminateRequest(packet, output)
            ControlPacket.Code.TERMINATE_ACK -> Unit  // игнорируется
            ControlPacket.Code.CODE_REJECT -> onCodeReject(packet, output)
            else -> output.unhandled = packet
        }
        return output
    }

    /** Время дошло до [nextDeadline]: переотправить запрос либо сдаться. */
    fun tick(now: Double): ControlOutput {
        val output = ControlOutput()
        val deadline = nextDeadline ?: return output
        // Does nothing without an armed timer or before the deadline, so the caller may call it at
        // any rate.
        if (now < deadline) return output
        when (state) {
            ControlState.REQ_SENT, ControlState.ACK_RCVD, ControlState.ACK_SENT -> {
                if (restartCount > 0) {
                    sendConfigureRequest(now, output)
                    // The resent request needs a fresh Ack, but in ACK_SENT our Ack to the gateway
                    // still stands.
                    if (state == ControlState.ACK_RCVD) state = ControlState.REQ_SENT
                } else {
                    // A restartCount of 0 means every allowed send has been used.
                    state = ControlState.STOPPED
                    nextDeadline = null
                    output.events += ControlEvent.Failed(
                        tr("шлюз не отвечает на согласование"),
                    )
                }
            }
            // В прочих состояниях таймер не нужен.
            else -> nextDeadline = null
        }
        return output
    }

    // MARK: Обработчики

    private fun onConfigureRequest(
        received: ControlPacket, now: Double, out: ControlOutput,
    ) {
        // An option list that does not parse gets no reply and is not counted as a failure.
        val offered = PppOption.parseList(received.data) ?: return
        var acknowledged = false
        when (val verdict = policy.evaluate(offered)) {
            is OptionVerdict.Accept -> {
                out.packets += packet(
                    ControlPacket.Code.CONFIGURE_ACK, received.identifier, received.data,
                )
                acknowledged = true
            }
            is OptionVerdict.Nak ->
                out.packets += packet(
                    ControlPacket.Code.CONFIGURE_NAK, received.identifier,
                    PppOption.encodeList(verdict.options),
                )
            is OptionVerdict.Reject ->
                out.packets += packet(
                    ControlPacket.Code.CONFIGURE_REJECT, received.identifier,
                    PppOption.encodeList(verdict.options),
                )
        }
        // Every Nak or Reject we send counts toward the same limit as those we receive, and the
        // limit is checked before any state change.
        if (!acknowledged && ++failureCount > maxFailure) {
            fail(tr("шлюз не принимает наши параметры"), out)
            return
        }

        when {
            state == ControlState.REQ_SENT && acknowledged -> {
                state = ControlState.ACK_SENT
            }
            // Both directions are now acknowledged.
            state == ControlState.ACK_RCVD && acknowledged -> {
                becomeOpened(out)
            }
            // Answering a new request with Nak or Reject withdraws our earlier Ack; REQ_SENT and
            // ACK_RCVD keep their state in that case.
            state == ControlState.ACK_SENT && !acknowledged -> {
                state = ControlState.REQ_SENT
            }
            // Handled whatever the verdict was; the Nak or Reject built above is also in out.
            state == ControlState.OPENED -> {
                // Шлюз переоткрыл свою сторону: перезапускаем и нашу
                // (заново Configure-Request).
                out.events += ControlEvent.Restarted
                restartCount = maxConfigure
                sendConfigureRequest(now, out)
                state = if (acknowledged) ControlState.ACK_SENT else ControlState.REQ_SENT
            }
        }
    }

    private fun onConfigureAck(received: ControlPacket, now: Double, out: ControlOutput) {
        // Answers to an earlier send, or with altered options, are ignored; after a resend only
        // the newest identifier counts.
        if (received.identifier != requestIdentifier || !received.data.contentEquals(requestData)) {
            return  // ответ не на текущий запрос
        }
        when (state) {
            ControlState.REQ_SENT -> state = ControlState.ACK_RCVD
            ControlState.ACK_RCVD -> {
                // Повторный Ack на наш запрос — начинаем запрос заново.
                restartCount = maxConfigure
                sendConfigureRequest(now, out)
                state = ControlState.REQ_SENT
            }
            // Our Ack to the gateway was already out, so this completes both directions.
            ControlState.ACK_SENT -> becomeOpened(out)
            ControlState.OPENED -> {
                out.events += ControlEvent.Restarted
                restartCount = maxConfigure
                sendConfigureRequest(now, out)
                state = ControlState.REQ_SENT
            }
            else -> Unit
        }
    }

    private fun onConfigureNakOrReject(
        received: ControlPacket, now: Double, out: ControlOutput,
    ) {
        // A stale Nak or Reject is ignored without counting as a failure.
        if (received.identifier != requestIdentifier) return
        val options = PppOption.parseList(received.data) ?: return
        // On the reply that exceeds the limit, policy is not told about the options.
        if (++failureCount > maxFailure) {
            fail(tr("шлюз не принимает наши параметры"), out)
            return
        }
        // policy must be updated first, because sendConfigureRequest below asks it for
        // requestedOptions.
        if (received.code == ControlPacket.Code.CONFIGURE_NAK) {
            policy.peerNaked(options)
        } else {
            policy.peerRejected(options)
        }
        when (state) {
            ControlState.OPENED -> {
                out.events += ControlEvent.Restarted
                restartCount = maxConfigure
                sendConfigureRequest(now, out)
                // Мы снова переговариваемся; вход в OPENED — по новой паре Ack.
                state = ControlState.REQ_SENT
            }
            ControlState.ACK_RCVD -> {
                // Прежний Ack шлюза больше не действует: согласуемся заново.
                restartCount = maxConfigure
                sendConfigureRequest(now, out)
                state = ControlState.REQ_SENT
            }
            else -> {
                restartCount = maxConfigure
                sendConfigureRequest(now, out)
            }
        }
    }

    private fun onTerminateRequest(received: ControlPacket, out: ControlOutput) {
        // Reports Closed from any negotiating state, not only OPENED.
        out.packets += packet(ControlPacket.Code.TERMINATE_ACK, received.identifier, ByteArray(0))
        out.events += ControlEvent.Closed(tr("шлюз закрыл сессию"))
        state = ControlState.STOPPED
        nextDeadline = null
    }

    private fun onCodeReject(received: ControlPacket, out: ControlOutput) {
        // Шлюз отверг один из кодов согласования (1…6) — продолжать нельзя;
        // отказ от прочих кодов не мешает.
        val rejectedCode = received.data.firstOrNull()?.toInt()?.and(0xFF) ?: return
        // Empty data gives no code and is ignored; a rejected code 9 leaves the state unchanged.
        if (rejectedCode in 1 until ControlPacket.Code.CODE_REJECT) {
            fail(tr("шлюз не поддерживает код %s согласования", rejectedCode), out)
        }
    }

    // MARK: Внутреннее

    private fun becomeOpened(out: ControlOutput) {
        state = ControlState.OPENED
        nextDeadline = null
        // restartCount is left as is; every later restart sets it again.
        failureCount = 0
        out.events += ControlEvent.Opened
    }

    /**
     * Sends no Terminate-Request; it only stops the machine and reports the reason.
     */
    private fun fail(reason: String, out: ControlOutput) {
        state = ControlState.STOPPED
        nextDeadline = null
        out.events += ControlEvent.Failed(reason)
    }

    private fun sendConfigureRequest(now: Double, out: ControlOutput) {
        // Each send takes a new identifier, so answers to earlier sends no longer match.
        requestIdentifier = nextIdentifier()
        requestData = PppOption.encodeList(policy.requestedOptions())
        // Stops at zero, so tick's restartCount > 0 check decides when to give up.
        if (restartCount > 0) restartCount -= 1
        // Measured from this send: a send at 100.0 with interval 3.0 sets the deadline to 103.0.
        nextDeadline = now + restartInterval
        out.packets += packet(
            ControlPacket.Code.CONFIGURE_REQUEST, requestIdentifier, requestData,
        )
    }

    /**
     * Every outgoing frame is tagged with this machine's protocolNumber.
     */
    private fun packet(code: Int, identifier: Int, data: ByteArray) =
        PppPacket.make(protocolNumber, ControlPacket(code, identifier, data).encode())
}
