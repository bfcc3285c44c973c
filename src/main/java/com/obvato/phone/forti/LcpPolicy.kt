package com.obvato.phone.forti

import java.security.SecureRandom

/**
 * Политика LCP: держит согласованные MRU и magic number. Из запроса шлюза
 * принимает MRU, ACCM и magic, прочие параметры отвергает. Если шлюз прислал
 * наш же magic (петля), предлагаем в NAK другое случайное значение.
 */
internal class LcpPolicy(
  mru: Int,
  magic: Long? = null,
  private val randomMagic: () -> Long = {
    (SecureRandom().nextLong() ushr 1) % 0xFFFFFFFFL + 1
  },
) : OptionPolicy {
  object OptionType {
    const val MRU = 1
    const val ACCM = 2
    const val MAGIC_NUMBER = 5
  }

  var mru: Int = mru
    private set
  // In the default generator, ushr 1 makes the value non-negative, and the modulo plus 1 gives
  // 1..0xFFFFFFFF. The result is never zero and fits the 32-bit field.
  var magic: Long = magic ?: randomMagic()
    private set
  // 1500 stays in effect until the gateway's request carries a 2-byte MRU.
  var peerMru: Int = 1500
    private set

  /** Magic, принятый из запроса шлюза. */
  var peerMagic: Long? = null
    private set

  private var sendMru = true
  private var sendMagic = true

  /** Используемый magic: 0, если шлюз отверг эту опцию. */
  val magicInUse: Long get() = if (sendMagic) magic else 0L

  override fun requestedOptions(): List<PppOption> = buildList {
    if (sendMru) add(PppOption(OptionType.MRU, bytes(mru)))
    if (sendMagic) add(PppOption(OptionType.MAGIC_NUMBER, bytes(magic)))
  }

  override fun evaluate(peerOptions: List<PppOption>): OptionVerdict {
    val rejected = mutableListOf<PppOption>()
    val naked = mutableListOf<PppOption>()
    for (option in peerOptions) {
      when {
        option.type == OptionType.MRU && option.value.size == 2 ->
          peerMru = u16(option.value)

        // ACCM из 4 байтов принимаем как есть.
        option.type == OptionType.ACCM && option.value.size == 4 -> Unit

        option.type == OptionType.MAGIC_NUMBER && option.value.size == 4 -> {
          val value = u32(option.value)
          // The loop check applies only while we still send a magic. After a reject, any value is
          // taken as the gateway's.
          if (sendMagic && value == magic) {
            // Свой magic пришёл назад — петля. Предлагаем другой.
            var fresh = randomMagic()
            // Adding one keeps the NAK value different from the echoed one, wrapped to 32 bits.
            if (fresh == value) fresh = (fresh + 1) and 0xFFFFFFFFL
            naked += PppOption(OptionType.MAGIC_NUMBER, bytes(fresh))
          } else {
            peerMagic = value
          }
        }

        else -> rejected += option
      }
    }
    return when {
      // A Reject outranks a Nak, so NAK suggestions are dropped while any option is rejected.
      rejected.isNotEmpty() -> OptionVerdict.Reject(rejected)
      naked.isNotEmpty() -> OptionVerdict.Nak(naked)
      else -> OptionVerdict.Accept
    }
  }

  override fun peerNaked(options: List<PppOption>) {
    for (o in options) {
      when {
        // Only a 2-byte MRU in a NAK is adopted.
        o.type == OptionType.MRU && o.value.size == 2 -> mru = u16(o.value)
        // На NAK по magic выбираем новое случайное значение.
        o.type == OptionType.MAGIC_NUMBER -> magic = randomMagic()
      }
    }
  }

  override fun peerRejected(options: List<PppOption>) {
    for (o in options) {
      when (o.type) {
        OptionType.MRU -> sendMru = false
        OptionType.MAGIC_NUMBER -> sendMagic = false
      }
    }
  }

  companion object {
    /** Значение в виде 32-битного поля опции. */
    fun bytes32(value: Long): ByteArray = bytes(value)
  }
}
