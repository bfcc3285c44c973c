package com.obvato.phone.tunnel

import java.nio.ByteBuffer

/**
 * Привязка к встроенному ядру WireGuard (wireguard-go на виртуальном устройстве) из
 * libcontour-wg.so. Числа handle — номера устройств, которые вернул [turnOnVirtual].
 */
object WgNative {
    /** Библиотека загрузилась; без неё выход работает отдельно, через [TunnelController]. */
    val available: Boolean = runCatching { System.loadLibrary("contour-wg") }.isSuccess

    /** Поднять устройство по UAPI-настройкам; номер устройства или отрицательный код ошибки. */
    external fun turnOnVirtual(uapi: String, mtu: Int): Int

    external fun turnOff(handle: Int)

    external fun disableSomeRoaming(handle: Int)

    /** Дескриптор UDP-сокета ядра или -1. */
    external fun socketV4(handle: Int): Int

    external fun socketV6(handle: Int): Int

    external fun version(): String

    /** Отдать ядру IP-пакет из первых [length] байт прямого буфера. */
    external fun virtualWrite(handle: Int, packet: ByteBuffer, length: Int): Int

    /** Ждать расшифрованный пакет в прямой буфер; длина или отрицательное число, когда устройство закрыто. */
    external fun virtualRead(handle: Int, packet: ByteBuffer): Int

    /** Снимок настроек и счётчиков устройства в формате UAPI. */
    external fun getConfig(handle: Int): String
}
