package com.obvato.phone.forti

import kotlinx.coroutines.channels.ChannelResult

/**
 * Ждёт сигнала возобновления после паузы. Закрытый канал тоже завершает
 * ожидание: результат тогда сообщает о закрытии.
 */
internal suspend fun InternalTunnelRunner.awaitResume(): ChannelResult<Unit> = resumeSignal.receiveCatching()
