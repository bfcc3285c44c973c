package com.obvato.phone.core

/**
 * An IPv4 network: [address] is the network-aligned base; [prefixLength] is
 * 0..32. A bare address parses as /32; entries with host bits set are
 * refused.
 */
data class IPv4Network(val address: IPv4Address, val prefixLength: Int) {
    /** First address of the range (the base; the input is network-aligned). */
    val first: Long get() = address.value

    /** Last address of the range. */
    val last: Long get() = address.value or (mask(prefixLength).inv() and 0xFFFFFFFFL)

    /** The canonical render, e.g. "10.0.0.0/8". */
    override fun toString(): String = "$address/$prefixLength"

    /**
     * True when this range lies within [other], bounds inclusive; equal networks count.
     */
    fun isInside(other: IPv4Network): Boolean = other.first <= first && last <= other.last

    fun contains(host: IPv4Address): Boolean = host.value in first..last

    /**
     * Closed ranges intersect; touching at a single address counts as overlap.
     */
    fun overlaps(other: IPv4Network): Boolean = first <= other.last && other.first <= last

    companion object {
        /** Parse "A.B.C.D/p"; a bare address is taken as /32. */
        fun parse(text: String): IPv4Network? {
            val slash = text.split("/")
            return when (slash.size) {
                // A bare address becomes a single-host /32.
                1 -> IPv4Address.parse(slash[0])?.let { IPv4Network(it, 32) }
                2 -> {
                    val base = IPv4Address.parse(slash[0]) ?: return null
                    val prefix = slash[1]
                    if (prefix.isEmpty() || prefix.length > 2) return null
                    if (!prefix.all { it in '0'..'9' }) return null
                    val value = prefix.toInt()
                    if (value !in 0..32) return null
                    // Refuse entries with host bits set.
                    val hostBits = base.value and mask(value).inv() and 0xFFFFFFFFL
                    if (hostBits != 0L) return null
                    IPv4Network(base, value)
                }
                else -> null
            }
        }

        /**
         * The suggested canonical form of a non-network-aligned entry: host
         * bits cleared, e.g. "10.1.2.3/24" -> "10.1.2.0/24"; null when the
         * text does not parse or is already canonical.
         */
        fun canonicalSuggestion(text: String): String? {
            val slash = text.split("/")
            if (slash.size != 2) return null
            val base = IPv4Address.parse(slash[0])?.value ?: return null
            // toIntOrNull accepts prefix text that parse refuses, such as "08" or "+8".
            val prefix = slash[1].toIntOrNull() ?: return null
            if (prefix !in 0..32) return null
            val network = base and mask(prefix) and 0xFFFFFFFFL
            if (network == base) return null
            return "${IPv4Address(network)}/$prefix"
        }

        /** The minimal aligned-CIDR cover of [first]..[last] (inclusive). */
        fun cover(
            first: Long,
            last: Long,
        ): List<IPv4Network> {
            val out = mutableListOf<IPv4Network>()
            var current = first
            while (current <= last) {
                // Largest block that is aligned at `current` and fits.
                var size = if (current == 0L) 0x1_0000_0000L else current and -current
                // Example: 10.0.0.1..10.0.0.6 yields .1/32, .2/31, .4/31, .6/32.
                while (current + size - 1 > last) size = size shr 1
                // size is a power of two, so 2^32 gives /0 and 1 gives /32.
                val prefix = 32 - size.countTrailingZeroBits()
                out += IPv4Network(IPv4Address(current), prefix)
                current += size
            }
            return out
        }

        /**
         * Example: 24 gives 0xFFFFFF00; 0 fixes no bits.
         */
        fun mask(prefixLength: Int): Long =
            if (prefixLength == 0) 0 else (0xFFFFFFFFL shl (32 - prefixLength)) and 0xFFFFFFFFL
    }
}
