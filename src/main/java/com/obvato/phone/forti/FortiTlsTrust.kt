package com.obvato.phone.forti

/** Режим проверки TLS-сертификата. */
sealed interface FortiTlsTrust {
    /** Обычная проверка сертификата системой. */
    data object System : FortiTlsTrust

    /** Проверка по одному закреплённому SHA-256-отпечатку. */
    class PinnedSha256(val digest: ByteArray) : FortiTlsTrust {
        override fun equals(other: Any?) =
            other is PinnedSha256 && digest.contentEquals(other.digest)
        override fun hashCode() = digest.contentHashCode()
    }

    /** Набор разрешённых отпечатков: подходит любой элемент `digests`. */
    class PinnedAnyOf(val digests: List<ByteArray>) : FortiTlsTrust {
        override fun equals(other: Any?) =
            other is PinnedAnyOf && digests.size == other.digests.size &&
                digests.indices.all { digests[it].contentEquals(other.digests[it]) }
        override fun hashCode() = digests.fold(0) { acc, d -> 31 * acc + d.contentHashCode() }
    }
}
