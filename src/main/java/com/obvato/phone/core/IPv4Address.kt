package com.obvato.phone.core

/**
 * Parsed IPv4 text: exactly four dot-separated decimal octets, 1–3 digits,
 * no leading zeros (a zero alone allowed), no whitespace, no IPv6, no
 * hostnames. [value] is the big-endian uint32 used for arithmetic; every
 * byte is in 0..255 by construction.
 */
@JvmInline
value class IPv4Address(val value: Long) {
    companion object {
        fun parse(text: String): IPv4Address? {
            val parts = text.split(".")
            if (parts.size != 4) return null
            var acc = 0L
            for (part in parts) {
                if (part.isEmpty() || part.length > 3) return null
                // Checks digits before toInt, which would otherwise accept a sign such as "+1".
                if (!part.all { it in '0'..'9' }) return null
                // Keeps one text form per address: "01" is refused, "0" accepted.
                if (part.length > 1 && part[0] == '0') return null
                val octet = part.toInt()
                // Three digits can still reach 999.
                if (octet > 255) return null
                acc = (acc shl 8) or octet.toLong()
            }
            return IPv4Address(acc)
        }
    }

    override fun toString(): String =
        "${(value shr 24) and 0xffL}.${(value shr 16) and 0xffL}." +
            "${(value shr 8) and 0xffL}.${value and 0xffL}"

    /** 127.0.0.0/8. */
    val isLoopback: Boolean get() = (value shr 24) == 127L

    /** 224.0.0.0/4. */
    val isMulticast: Boolean get() = (value shr 28) == 0xEL

    /** 0.0.0.0. */
    val isUnspecified: Boolean get() = value == 0L

    /** 255.255.255.255. */
    val isBroadcast: Boolean get() = value == 0xFFFF_FFFFL

    /** 169.254.0.0/16. */
    val isLinkLocal: Boolean get() = (value shr 16) == 0xA9FEL
}
