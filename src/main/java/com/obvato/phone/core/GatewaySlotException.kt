package com.obvato.phone.core

/** Failures of the gateway slots path, each carrying a user-facing message. */
sealed class GatewaySlotException(message: String) : Exception(message) {
    /** The site does not know the slot token. */
    class UnknownToken : GatewaySlotException(tr("Сайт не знает ключ слота"))

    class RateLimited : GatewaySlotException(SyncServerText.rateLimited)

    class SignedOut(text: String) : GatewaySlotException(text)

    class Server(text: String) : GatewaySlotException(text)

    class Rejected(text: String) : GatewaySlotException(text)

    class Network(text: String) : GatewaySlotException(text)
}
