package com.obvato.phone.forti

import com.obvato.phone.core.tr

/**
 * Разбирает входящие пакеты туннеля: ответ DNS-зонда кладёт в карту ответов по
 * его id, эхо проверки записывает в журнал, а остальной трафик отдаёт
 * встраивающему сервису, DNS-прокси или устройству.
 */
internal suspend fun readerLoop(
  client: FortiTunnelClient,
  runner: InternalTunnelRunner,
  peer: ByteArray?,
  local: ByteArray,
) {
  for (packet in client.incoming) {
    // Order matters. Probe answers and echo replies are consumed here and never reach the
    // embedding service, the proxy or the device.
    val dnsReply = DnsProbe.answer(packet)
    if (dnsReply != null) {
      runner.dnsAnswers[dnsReply.id] = dnsReply.addresses
      continue
    }
    if (runner.isProbeReply(packet)) {
      runner.record(tr("проверка: шлюз %s ответил на эхо через туннель", runner.dotted(peer ?: local)))
      continue
    }

    // An embedding service takes every remaining packet, so the proxy and the device are bypassed.
    val vpn = runner.embedding
    if (vpn != null) {
      // Пакет шлюза отдаём встраивающему сервису.
      vpn.gatewayPacket(packet)
      runner.rx.addAndGet(packet.size.toLong())
      continue
    }

    val outbound = runner.proxy?.fromGateway(packet)
    if (outbound != null) {
      // Ответ DNS-прокси: адреса из ответа запоминаем, в устройство пишем
      // переписанный прокси пакет.
      runner.learnFromAnswer(packet)
      // With no device, the rewritten packet is discarded.
      runner.device?.write(outbound)
      runner.rx.addAndGet(packet.size.toLong())
      continue
    }
    // Прочий трафик шлюза пишем в устройство как есть.
    runner.device?.write(packet)
    runner.rx.addAndGet(packet.size.toLong())
  }
}
