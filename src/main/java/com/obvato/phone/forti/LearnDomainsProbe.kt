package com.obvato.phone.forti

import com.obvato.phone.core.tr
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/**
 * Один заход [learnDomains]: до трёх попыток, каждая на следующем сервере по кругу.
 * Пришёл ответ на наш id — записываем адреса и прекращаем; нет ответа за 20 опросов —
 * следующая попытка.
 */
internal suspend fun InternalTunnelRunner.learnDomainsProbe(
    local: ByteArray,
    servers: List<ByteArray>,
    domain: String,
    found: ConcurrentHashMap.KeySetView<String, Boolean>,
    current: FortiTunnelClient,
) {
    repeat(3) { attempt ->
        val id = nextDnsId.getAndUpdate { if (it < 0xFFFF) it + 1 else 1 }
        // Servers rotate per attempt: with two servers, attempts 0, 1, 2 use servers 0, 1, 0. The
        // list must be non-empty.
        val query = DnsProbe.query(local, servers[attempt % servers.size], domain, id)
        if (query == null) {
            // Запрос для такого имени не собрать — дальше спрашивать нечего.
            record(tr("адреса доменов: имя «%s» не годится для DNS", domain))
            return
        }
        // Ошибку отправки игнорируем: ответ всё равно ждём.
        runCatching { current.send(query) }
        // Ждём ответ именно на этот id.
        for (poll in 0 until 20) {
            delay(100)
            // Each attempt waits up to 20 × 100 ms = 2 s. Removing the entry consumes the answer,
            // and an empty answer still ends the probe.
            val answer = dnsAnswers.remove(id) ?: continue
            found += answer
            record(
                tr("адреса доменов: %s → %s", domain, if (answer.isEmpty()) {
                    tr("нет записей A")
                } else {
                    answer.joinToString(", ")
                }),
            )
            return
        }
    }
}
