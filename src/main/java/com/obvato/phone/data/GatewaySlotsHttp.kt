/*
 * Wraps the gateway-slots HTTP endpoints. Each call sends a JSON body (an empty one for the list)
 * through sendRequest with this client. A 200 reply is decoded from its wire shape into
 * GatewaySlotState values; any other status becomes a typed GatewaySlotException through failure.
 * claim returns a token that hold later takes. The list and claim calls pass true as sendRequest's
 * second argument, while hold passes false.
 */
package com.obvato.phone.data

import com.obvato.phone.core.DeviceKey
import com.obvato.phone.core.GatewayPauseChoice
import com.obvato.phone.core.GatewaySlotException
import com.obvato.phone.core.GatewaySlotOp
import com.obvato.phone.core.GatewaySlotState
import com.obvato.phone.core.GatewaySlotsTransport
import com.obvato.phone.core.IsoSecondsSerializer
import com.obvato.phone.core.tr
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The HTTP client for the gateway-slots endpoints, behind the
 * [GatewaySlotsTransport] port. The claim **token** comes back in the
 * response body and is returned to the caller.
 */
internal class GatewaySlotsHttp(
    internal val site: String,
    internal val key: DeviceKey?,
    internal val deviceId: () -> String?,
    appVersion: String,
) : GatewaySlotsTransport {

    companion object {
        const val PATH = "/api/v1/slots"
        const val TIMEOUT_MS = 10_000
        /**
         * ignoreUnknownKeys lets replies carry fields these wire classes don't declare without
         * failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }

    internal val userAgent = "Contour/$appVersion (android)"

    override suspend fun slots(): List<GatewaySlotState> {
        // The list request carries no body, so an empty byte array is sent.
        val reply = sendRequest(this, true, "GET", PATH, ByteArray(0))
        if (reply.status != 200) throw failure(reply)
        val body = decode(ListReply.serializer(), reply.body)
        // Every slot is built with the same reply-level you value.
        return body.slots.map { it.toState(body.you) }
    }

    override suspend fun claim(
        slot: String,
        name: String,
        pause: GatewayPauseChoice?,
    ): Pair<GatewaySlotState, String> {
        // With no pause choice the body's pause is null. Otherwise the choice's seconds are sent,
        // and manual is true only for GatewayPauseChoice.MANUAL.
        val bytes = json.encodeToString(
            ClaimBody.serializer(),
            ClaimBody(slot, name, pause?.let { PauseBody(seconds = it.seconds, manual = it == GatewayPauseChoice.MANUAL) }),
        ).toByteArray(Charsets.UTF_8)
        val reply = sendRequest(this, true, "POST", "$PATH/claim", bytes)
        if (reply.status != 200) throw failure(reply)
        val body = decode(OneReply.serializer(), reply.body)
        // An absent or empty token is reported like an unparseable reply, so claim never returns a
        // blank token.
        val token = body.token?.takeIf { it.isNotEmpty() }
            ?: throw GatewaySlotException.Server(tr("Ответ сайта не разобрался"))
        // The token travels beside the state rather than inside it, and the caller keeps it for
        // hold.
        return body.slot.toState(body.you) to token
    }

    override suspend fun hold(token: String, op: GatewaySlotOp): GatewaySlotState {
        val bytes = json.encodeToString(
            HoldBody.serializer(),
            HoldBody(token = token, op = op.raw),
        ).toByteArray(Charsets.UTF_8)
        val reply = sendRequest(this, false, "POST", "$PATH/hold", bytes)
        if (reply.status != 200) throw failure(reply)
        val body = decode(OneReply.serializer(), reply.body)
        // hold reads the same one-slot reply as claim but ignores any token in it.
        return body.slot.toState(body.you)
    }

    // Wire shapes of the gateway-slots requests and replies.

    @Serializable
    private class ListReply(
        val you: String,
        val slots: List<SlotReply> = emptyList(),
    )

    @Serializable
    private class SlotReply(
        val slot: String,
        val holder: HolderReply? = null,
        val pause: PauseReply? = null,
    )

    @Serializable
    private class HolderReply(
        val device: String,
        val name: String? = null,
        val since: String? = null,
        val seenAgo: Int? = null,
        val alive: Boolean? = null,
    )

    @Serializable
    private class PauseReply(
        val by: String? = null,
        val byName: String? = null,
        val remaining: Int? = null,
        val manual: Boolean? = null,
    )

    /** The one-slot reply of `claim` and `hold`; only `claim` carries a token. */
    @Serializable
    private class OneReply(
        val you: String,
        val slot: SlotReply,
        val token: String? = null,
    )

    @Serializable
    private class ClaimBody(val slot: String, val name: String, val pause: PauseBody?)

    @Serializable
    private class PauseBody(val seconds: Int?, val manual: Boolean)

    @Serializable
    private class HoldBody(val token: String, val op: String)

    @Serializable
    private class Problem(val error: String? = null, val message: String? = null)

    /**
     * Optional strings fall back to empty, and absent booleans count as false. For example, a
     * holder with no alive field ends up with alive = false. since is parsed only when present, so
     * a missing one stays null.
     */
    private fun SlotReply.toState(you: String) = GatewaySlotState(
        slot = slot,
        you = you,
        holder = holder?.let {
            GatewaySlotState.Holder(
                device = it.device,
                name = it.name ?: "",
                since = it.since?.let(IsoSecondsSerializer::parse),
                seenAgo = it.seenAgo,
                alive = it.alive == true,
            )
        },
        pause = pause?.let {
            GatewaySlotState.Pause(
                by = it.by,
                byName = it.byName ?: "",
                remaining = it.remaining,
                manual = it.manual == true,
            )
        },
    )

    /**
     * runCatching with getOrNull folds any decode exception into the same Server exception that
     * the missing-token case uses.
     */
    private fun <T> decode(serializer: KSerializer<T>, body: String): T =
        runCatching { json.decodeFromString(serializer, body) }.getOrNull()
            ?: throw GatewaySlotException.Server(tr("Ответ сайта не разобрался"))

    /** Status code and body text of one request. */
    internal class Reply(val status: Int, val body: String)

    /**
     * A typed failure for a non-200 reply: `404 unknown_token`, `429`,
     * `403 no_account` / `404 unknown_device`, any other `4xx`, and
     * everything else each map to their own exception. The server's
     * own message is carried when the body has one.
     */
    private fun failure(reply: Reply): GatewaySlotException {
        // The error body is parsed leniently, so a non-JSON body such as an HTML gateway page just
        // leaves problem null. The message then falls back to the status text.
        val problem = runCatching {
            json.decodeFromString(Problem.serializer(), reply.body)
        }.getOrNull()
        val message =
            problem?.message ?: tr("Сайт ответил ошибкой %s", reply.status)
        // Branches are tried top to bottom. For example, a 404 with unknown_token becomes
        // UnknownToken, a 404 with unknown_device becomes SignedOut, and a 404 with no body
        // becomes Rejected. Because only non-200 replies arrive here, a 201 or a 500 falls through
        // to Server.
        return when {
            reply.status == 404 && problem?.error == "unknown_token" ->
                GatewaySlotException.UnknownToken()
            reply.status == 429 ->
                GatewaySlotException.RateLimited()
            // && binds tighter than ||, so this matches either 403 with no_account or 404 with
            // unknown_device.
            reply.status == 403 && problem?.error == "no_account" ||
                reply.status == 404 && problem?.error == "unknown_device" ->
                GatewaySlotException.SignedOut(message)
            // A 429 has already matched RateLimited above, so it never reaches this range check.
            reply.status in 400..499 ->
                GatewaySlotException.Rejected(message)
            else ->
                GatewaySlotException.Server(message)
        }
    }
}
