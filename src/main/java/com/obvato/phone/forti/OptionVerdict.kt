package com.obvato.phone.forti

/** Решение о входящем запросе шлюза по параметрам. */
internal sealed interface OptionVerdict {
  /** Все параметры приняты: отвечаем ACK. */
  data object Accept : OptionVerdict

  /** Часть параметров следует поправить: отвечаем NAK с предлагаемыми значениями. */
  class Nak(val options: List<PppOption>) : OptionVerdict

  /** Часть параметров не принята: отвечаем REJECT. */
  class Reject(val options: List<PppOption>) : OptionVerdict
}
