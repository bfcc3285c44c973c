package com.obvato.phone.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Сериализатор даты под стандарт ISO 8601: дата как строка `2026-07-19T00:00:00Z`.
 * Внутри она остаётся числом секунд с эпохи.
 */
object IsoSecondsSerializer : KSerializer<Long> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("IsoSeconds", PrimitiveKind.STRING)

    /**
     * Builds a new formatter on every call because a SimpleDateFormat instance must not be shared
     * between threads.
     */
    private fun format(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Секунды с эпохи → ISO 8601 (`...Z`). */
    fun text(seconds: Long): String =
        format("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(seconds * 1000L))

    /** ISO 8601 → секунды с эпохи; `null`, если строка не в ISO. */
    fun parse(text: String): Long? {
        // «Z» в кавычках — литерал, а не часовой пояс; зона задана как UTC. Секунды (стандарт ISO)
        // и с миллисекундами — проходят по двум паттернам; доли секунды отбрасываются.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) {
            // floorDiv rounds toward the past. 1,999 ms gives 1 second, and -1,500 ms gives -2
            // seconds rather than -1.
            runCatching { return Math.floorDiv(format(pattern).parse(text)!!.time, 1000L) }
        }
        return null
    }

    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeString(text(value))
    }

    /**
     * parse returns null for a non-ISO string, but decoding one throws SerializationException
     * instead.
     */
    override fun deserialize(decoder: Decoder): Long =
        parse(decoder.decodeString()) ?: throw SerializationException("дата не в ISO 8601")
}
