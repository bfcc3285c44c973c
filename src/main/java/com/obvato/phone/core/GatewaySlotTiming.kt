package com.obvato.phone.core

/**
 * Gateway slot cadences and windows: the heartbeat and state-poll periods,
 * the retry floor before a new adoption attempt, the grace after a
 * displacement, the single-device grace, the takeover aftershock guard and
 * the dwell before a slot counts as stable. `_MS` values are milliseconds,
 * `_SECONDS` values are seconds. Values only.
 */
object GatewaySlotTiming {
    /**
     * Heartbeat and state poll share one period of 60 s.
     */
    const val BEAT_MS = 60L * 1000L
    const val POLL_MS = 60L * 1000L
    const val ADOPT_RETRY_MS = 300L * 1000L
    const val AFTER_DISPLACEMENT_MS = 8000L
    const val SINGLE_DEVICE_GRACE_MS = 15000L
    /**
     * Seconds as a Double, unlike the Long millisecond values above.
     */
    const val TAKEOVER_AFTERSHOCK_SECONDS = 20.0
    const val STABLE_AFTER_SECONDS = 60.0
}
