/*
 * Suspend action whose only step is loading the model's license; the scope goes unused.
 */
package com.obvato.phone

import kotlinx.coroutines.CoroutineScope

class RestoreTunnelAction(private val model: AppModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        model.license.load()
    }
}
