package com.obvato.phone.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Раз в секунду, пока scope активен и run работает, публикует состояние run'а
 *  и пишет накопленные заметки роутера в лог. */
internal class MonitorLoop(
    private val run: CombinedTunnelController.Run,
    private val controller: CombinedTunnelController,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Exits once the scope is cancelled or run.running turns false; delay also ends early on
        // cancellation.
        while (scope.isActive && run.running) {
            run.publish()
            run.router.takeNotes().forEach(controller.log::invoke)
            delay(1_000)
        }
    }
}
