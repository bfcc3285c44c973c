/*
 * Encodes a java.util.Date as an ISO 8601 UTC string with whole seconds and decodes it back.
 * Writing always uses the seconds-only pattern. Reading tries that pattern first and then one with
 * milliseconds.
 */
package com.obvato.phone.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Сериализатор даты под стандарт ISO 8601: дата как строка `2026-07-19T00:00:00Z`. */
object IsoDateSerializer : KSerializer<Date> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("IsoDate", PrimitiveKind.STRING)

    private fun format(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun serialize(encoder: Encoder, value: Date) {
        // Milliseconds are dropped, so 12:00:00.750 is written as 12:00:00Z.
        encoder.encodeString(format("yyyy-MM-dd'T'HH:mm:ss'Z'").format(value))
    }

    override fun deserialize(decoder: Decoder): Date {
        val text = decoder.decodeString()

        // ISO 8601 UTC: секунды (стандарт) или с миллисекундами.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) {
            // The return inside runCatching leaves deserialize on the first pattern that parses. A
            // parse exception is swallowed and the next pattern is tried.
            runCatching { return format(pattern).parse(text)!! }
        }
        // Text matching neither pattern yields the epoch (1970-01-01T00:00:00Z) instead of an
        // error.
        return Date(0)
    }
}
