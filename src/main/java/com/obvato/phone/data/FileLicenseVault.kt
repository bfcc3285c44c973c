package com.obvato.phone.data

import com.obvato.phone.core.LicenseVault
import com.obvato.phone.core.StoredLicense
import java.io.File

/**
 * Keeps the stored license in a small JSON file. A file that can't be read is
 * kept aside as a damaged copy and loads as an empty license.
 */
class FileLicenseVault(private val file: File) : LicenseVault {

    override fun load(): StoredLicense {
        // A missing file loads as an empty license without setting a damaged copy aside.
        if (!file.exists()) return StoredLicense()
        return runCatching { storeJson.decodeFromString(StoredLicense.serializer(), file.readText()) }
            .getOrElse {
                // The unreadable file is set aside first, so a later save can't overwrite its
                // content.
                keepDamagedCopy(file)
                StoredLicense()
            }
    }

    override fun save(stored: StoredLicense) {
        writeAtomically(file, storeJson.encodeToString(StoredLicense.serializer(), stored))
    }
}
