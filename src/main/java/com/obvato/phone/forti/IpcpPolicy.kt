/*
 * Negotiates IPCP options with the gateway. requestedOptions builds each request from the current
 * state; evaluate judges the gateway's request; peerNaked and peerRejected change that state. A
 * NAK or REJECT therefore only shapes the next request once it has been applied before
 * requestedOptions is called again.
 */
package com.obvato.phone.forti

/**
 * Политика IPCP: просит адрес туннеля и, если нужно, адреса DNS. Адрес шлюза
 * берётся из его запроса. Запрошенный адрес не из 4 байтов заменяется нулевым.
 */
internal class IpcpPolicy(
  requestedAddress: ByteArray,
  private var requestDns: Boolean,
) : OptionPolicy {
  object OptionType {
    const val IP_ADDRESSES = 1
    const val IP_COMPRESSION = 2
    const val IP_ADDRESS = 3
    const val PRIMARY_DNS = 129
    const val SECONDARY_DNS = 131
  }

  var address: ByteArray = if (requestedAddress.size == 4) requestedAddress else ByteArray(4)
    private set
  var primaryDns: ByteArray? = null
    private set
  var secondaryDns: ByteArray? = null
    private set
  var peerAddress: ByteArray? = null
    private set
  private var sendAddress = true

  override fun requestedOptions(): List<PppOption> {
    val options = mutableListOf<PppOption>()
    if (sendAddress) options += PppOption(OptionType.IP_ADDRESS, address)
    if (requestDns) {
      // Zeroes are sent until a NAK supplies 4-byte server addresses.
      options += PppOption(OptionType.PRIMARY_DNS, primaryDns ?: ByteArray(4))
      options += PppOption(OptionType.SECONDARY_DNS, secondaryDns ?: ByteArray(4))
    }
    return options
  }

  override fun evaluate(peerOptions: List<PppOption>): OptionVerdict {
    val rejected = mutableListOf<PppOption>()
    for (option in peerOptions) {
      when {
        option.type == OptionType.IP_ADDRESS && option.value.size == 4 ->
          peerAddress = option.value

        else -> rejected += option
      }
    }
    // One unaccepted option, IP_COMPRESSION included, turns the whole reply into Reject listing
    // only those options. With duplicate IP_ADDRESS options, the last one is kept.
    return if (rejected.isEmpty()) OptionVerdict.Accept else OptionVerdict.Reject(rejected)
  }

  override fun peerNaked(options: List<PppOption>) {
    for (option in options) {
      // Suggested values of any other length are skipped, so the previous value stays.
      if (option.value.size != 4) continue
      when (option.type) {
        OptionType.IP_ADDRESS -> address = option.value
        OptionType.PRIMARY_DNS -> primaryDns = option.value
        OptionType.SECONDARY_DNS -> secondaryDns = option.value
      }
    }
  }

  override fun peerRejected(options: List<PppOption>) {
    for (option in options) {
      when (option.type) {
        // Шлюз отверг DNS: больше его не запрашиваем.
        OptionType.PRIMARY_DNS, OptionType.SECONDARY_DNS -> requestDns = false

        // If DNS was also rejected, later requests are empty lists.
        OptionType.IP_ADDRESS -> sendAddress = false
      }
    }
  }

}
