package com.obvato.phone.forti

/**
 * Политика переговоров LCP/IPCP: что мы предлагаем шлюзу и как реагируем на его
 * параметры — принять, поправить в NAK или отвергнуть.
 */
internal interface OptionPolicy {
  /** Запрос: параметры, предлагаемые шлюзу (с учётом его NAK и REJECT). */
  fun requestedOptions(): List<PppOption>

  /** Решение по входящему запросу шлюза. */
  fun evaluate(peerOptions: List<PppOption>): OptionVerdict

  /** Шлюз прислал NAK: уточнить свои предложения этими значениями. */
  fun peerNaked(options: List<PppOption>)

  /** Шлюз отверг наши параметры: больше не предлагать их. */
  fun peerRejected(options: List<PppOption>)
}
