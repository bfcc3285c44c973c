package com.obvato.phone.tunnel

/** Применяет настройки run'а при старте. */
internal class ApplySettingsOnStart(
    private val run: CombinedTunnelController.Run,
) {
    operator fun invoke() {
        // This always passes true, the at-start variant this class exists for.
        run.applySettings(true)
    }
}
