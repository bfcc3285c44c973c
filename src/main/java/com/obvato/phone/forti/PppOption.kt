/*
 * Represents PPP configure options and converts whole option lists to and from their
 * type-length-value wire form, comparing option values by content.
 */
package com.obvato.phone.forti

/**
 * One PPP configure option: `[type][length][value]`.
 */
class PppOption(val type: Int, val value: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is PppOption && type == other.type && value.contentEquals(other.value)

    override fun hashCode(): Int = 31 * type + value.contentHashCode()

    companion object {
        /** Parses a configure option list; null when malformed. */
        fun parseList(data: ByteArray): List<PppOption>? {
            val options = mutableListOf<PppOption>()
            var index = 0
            while (index < data.size) {
                // Each option needs its type and length bytes, so a lone trailing byte makes the
                // list malformed.
                if (index + 2 > data.size) return null
                val type = data[index].toInt() and 0xFF
                val length = data[index + 1].toInt() and 0xFF
                // Length counts the two header bytes, so a value below 2 is invalid; type 3 with
                // length 6 holds a 4-byte value.
                if (length < 2 || index + length > data.size) return null
                options.add(PppOption(type, data.copyOfRange(index + 2, index + length)))
                index += length
            }
            return options
        }

        /** Encodes an option list. */
        fun encodeList(options: List<PppOption>): ByteArray {
            var bytes = ByteArray(0)
            for (option in options) {
                // Writes the length as value size plus 2, which mirrors how parseList reads it.
                bytes += byteArrayOf(option.type.toByte(), (2 + option.value.size).toByte())
                bytes += option.value
            }
            return bytes
        }
    }
}
