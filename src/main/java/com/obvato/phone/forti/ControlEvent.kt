package com.obvato.phone.forti

/** Наружные события полуконечной машины. */
sealed interface ControlEvent {
    /**
     * Emitted only after a matching Ack has been both sent and received.
     */
    data object Opened : ControlEvent
    data class Closed(val reason: String) : ControlEvent
    /** Шлюз перезапустил свою сторону согласования. */
    data object Restarted : ControlEvent
    /**
     * Terminal failure: the machine is already in STOPPED when this is emitted.
     */
    data class Failed(val reason: String) : ControlEvent
}
