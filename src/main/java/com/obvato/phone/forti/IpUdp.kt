package com.obvato.phone.forti

/**
 * Разбор и сборка IPv4/UDP-пакетов. Контрольная сумма — стандартная для IP:
 * дополнение до единицы суммы 16-битных слов с возвратом переносов.
 */
internal object IpUdp {
  /** Датаграмма UDP поверх IPv4. */
  class Datagram(
    val source: ByteArray,
    val sourcePort: Int,
    val destination: ByteArray,
    val destinationPort: Int,
    val payload: ByteArray,
  )

  /** Разбирает UDP поверх IPv4 без фрагментации. */
  fun parse(packet: ByteArray): Datagram? {
    /**
     * 28 bytes is the minimum IPv4 header plus the UDP header. Protocol 17 is UDP.
     */
    if (packet.size < 28) return null
    val version = (packet[0].toInt() and 0xFF) ushr 4
    if (version != 4 || packet[9].toInt() != 17) return null
    /**
     * The low nibble counts 32-bit words, so 5 gives 20 bytes and options make it longer.
     */
    val headerLength = (packet[0].toInt() and 0x0F) * 4
    if (headerLength < 20 || packet.size < headerLength + 8) return null
    // Фрагментированное нам не нужно: отбрасываем молча, как и не-UDP.
    val fragment = (packet[6].toInt() and 0x1F shl 8) or (packet[7].toInt() and 0xFF)
    /**
     * A zero offset with the more-fragments bit (0x20) set is a first fragment, so both must be
     * clear.
     */
    if (fragment != 0 || packet[6].toInt() and 0x20 != 0) return null
    val udpLength = packet.readUnsignedShort(headerLength + 4)
    /**
     * The UDP length bounds the payload, and any bytes past it are ignored.
     */
    if (udpLength < 8 || headerLength + udpLength > packet.size) return null
    return Datagram(
      source = packet.copyOfRange(12, 16),
      sourcePort = packet.readUnsignedShort(headerLength),
      destination = packet.copyOfRange(16, 20),
      destinationPort = packet.readUnsignedShort(headerLength + 2),
      payload = packet.copyOfRange(headerLength + 8, headerLength + udpLength),
    )
  }

  /**
   * Собирает IPv4/UDP-пакет без опций. Заполняется контрольная сумма заголовка
   * IPv4; поле контрольной суммы UDP остаётся нулевым.
   */
  fun build(
    source: ByteArray,
    sourcePort: Int,
    destination: ByteArray,
    destinationPort: Int,
    payload: ByteArray,
  ): ByteArray {
    val udpLength = 8 + payload.size
    val total = 20 + udpLength
    // Example: a 12-byte payload gives udpLength 20 and total 40.
    val packet = ByteArray(total)
    packet[0] = 0x45
    packet[2] = (total ushr 8).toByte()
    packet[3] = total.toByte()
    packet[6] = 0x40 // не фрагментировать
    packet[8] = 64 // TTL
    packet[9] = 17 // UDP
    System.arraycopy(source, 0, packet, 12, 4)
    System.arraycopy(destination, 0, packet, 16, 4)
    // The sum covers only the 20 header bytes and runs while bytes 10–11 are still zero, so the
    // later UDP fields do not change it.
    val ipSum = checksum(packet, 0, 20)
    packet[10] = (ipSum ushr 8).toByte()
    packet[11] = ipSum.toByte()
    packet[20] = (sourcePort ushr 8).toByte()
    packet[21] = sourcePort.toByte()
    packet[22] = (destinationPort ushr 8).toByte()
    packet[23] = destinationPort.toByte()
    packet[24] = (udpLength ushr 8).toByte()
    packet[25] = udpLength.toByte()
    System.arraycopy(payload, 0, packet, 28, payload.size)
    return packet
  }

  private fun ByteArray.readUnsignedShort(at: Int): Int = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)

  /** Дополнение до единицы суммы 16-битных слов с обратным переносом. При нечётном числе байтов последний дополняется нулём справа. */
  fun checksum(data: ByteArray, from: Int = 0, to: Int = data.size): Int {
    var sum = 0L
    var index = from
    while (index + 1 < to) {
      sum += (data[index].toInt() and 0xFF shl 8) or (data[index + 1].toInt() and 0xFF)
      index += 2
    }
    if (index < to) sum += (data[index].toInt() and 0xFF) shl 8

    // Сворачиваем переносы, пока сумма не уместится в 16 бит.
    while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
    // Example: 0xFFFF + 0x0001 = 0x10000, which folds to 0x0001 and gives 0xFFFE.
    return (sum.inv() and 0xFFFF).toInt()
  }
}
