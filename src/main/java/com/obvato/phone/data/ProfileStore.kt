package com.obvato.phone.data

import com.obvato.phone.core.ContourConfiguration
import java.io.File

/**
 * Owns the profile file and never lets a damaged file break loading.
 *
 * `load` never throws: a missing file reads as the defaults, and an unreadable one is copied
 * aside, recorded in [damagedCopy], and also reads as the defaults.
 */
class ProfileStore(private val file: File) {
    /** Name of the copy kept of a damaged profile file, or null. */
    var damagedCopy: String? = null
        private set

    fun load(): ContourConfiguration {
        if (!file.exists()) return ContourConfiguration()
        return try {
            // Read errors are caught here as well as parse errors.
            storeJson.decodeFromString(ContourConfiguration.serializer(), file.readText())
        } catch (e: Exception) {
            // This is null when copying fails. The damaged file stays in place until the next save
            // replaces it.
            damagedCopy = keepDamagedCopy(file)
            ContourConfiguration()
        }
    }

    fun save(configuration: ContourConfiguration) =
        writeAtomically(file, storeJson.encodeToString(ContourConfiguration.serializer(), configuration))
}
