/*
 * Persists a StoredLicense: save writes one and load returns one.
 */
package com.obvato.phone.core

interface LicenseVault {
    fun load(): StoredLicense

    fun save(stored: StoredLicense)
}
