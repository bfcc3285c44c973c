/*
 * Lists the reasons a license token is rejected, each giving a user-facing message through tr.
 * UnsupportedVersion puts the version it found into its message, and UnknownKey keeps the
 * unmatched kid for callers.
 */
package com.obvato.phone.core

sealed class LicenseTokenError {
    abstract val message: String

    data object Malformed : LicenseTokenError() {
        override val message: String
            get() = tr("Ключ повреждён или скопирован не полностью")
    }

    class UnsupportedVersion(private val version: Int) : LicenseTokenError() {
        override val message: String
            get() = tr("Ключ формата %s: обновите Контур", version)
    }

    class UnknownKey(val kid: String) : LicenseTokenError() {
        override val message: String
            get() = tr("Ключ подписан неизвестным ключом")
    }

    data object BadSignature : LicenseTokenError() {
        override val message: String
            get() = tr("Подпись ключа не сходится")
    }
}
