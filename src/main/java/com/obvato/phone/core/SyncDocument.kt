package com.obvato.phone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The portable, readable JSON view of the sync records: the profile records, the exit
 * records and the direct list. Deleted records travel as bare declarations without contents.
 */
class SyncDocument(
    val profiles: List<SyncProfileRecord>,
    val exits: List<SyncExitRecord>,
    val directList: SyncDirectRecord,
) {
    /** The canonical JSON: deterministic key order, no formatting (this is not the UI). */
    fun encoded(): ByteArray = json.encodeToString(
        // Version 2 only when the direct list carries extensions; otherwise version 1.
        Body.serializer(),
        Body(
            FORMAT,
            if (directList.hasExtensions) EXTENDED_VERSION else VERSION,
            profiles,
            exits,
            directList,
        ),
    ).toByteArray(Charsets.UTF_8)

    /**
     * List equality is order-sensitive, so the same records in a different order make unequal
     * documents.
     */
    override fun equals(other: Any?): Boolean = other is SyncDocument &&
        profiles == other.profiles && exits == other.exits && directList == other.directList
    /**
     * Hashing only the exits stays consistent with equals, since equal documents always have equal
     * exits.
     */
    override fun hashCode(): Int = exits.hashCode()

    companion object {
        const val FORMAT = "contour-sync"

        /** The version of a document whose direct list carries no extensions. */
        const val VERSION = 1

        /** The version once the direct list carries extensions. */
        const val EXTENDED_VERSION = 2

        // Unknown keys let Header read just format and version from a full document, and null
        // fields are left out of the output.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

        /** The validating importer: the format and version are checked before the body is read. */
        fun decode(
            data: ByteArray,
        ): Pair<SyncDocument?, SyncDocumentError?> {
            // Malformed UTF-8 becomes replacement characters here rather than an exception; any
            // resulting parse failure is reported as UNREADABLE.
            val text = String(data, Charsets.UTF_8)
            
            // Every parse failure, of any kind, maps to null and so to UNREADABLE.
            val header = try { json.decodeFromString(Header.serializer(), text) } catch (_: Throwable) { null }
            // A missing format is null and fails the comparison.
            if (header == null || header.format != FORMAT) return null to SyncDocumentError.UNREADABLE

            // Only the known versions are accepted.
            if (header.version != VERSION && header.version != EXTENDED_VERSION) {
                return null to SyncDocumentError.UNREADABLE
            }

            // Body has no default for format or version, so either one missing fails here.
            val body = try { json.decodeFromString(Body.serializer(), text) } catch (_: Throwable) { return null to SyncDocumentError.UNREADABLE }
            
            // Live records must carry contents, which keeps the later profile!! from throwing.
            if (body.exits.any { !it.deleted && it.profile == null }) return null to SyncDocumentError.UNREADABLE
            if (body.profiles.any { !it.deleted && it.profile == null }) return null to SyncDocumentError.UNREADABLE
            
            // A live exit whose public or preshared key is not a canonical WireGuard key makes
            // the whole file unreadable.
            for (exit in body.exits) {
                // Deleted exits skip the key check because their contents are dropped below.
                if (exit.deleted) continue
                if (!keysAreSane(exit)) {
                    return null to SyncDocumentError.UNREADABLE
                }
            }

            // Normalise through the validators; a deleted record drops its contents.
            val exits = body.exits.map { rec ->
                if (rec.deleted) rec.copy(profile = null, presharedKey = null)
                else rec.copy(profile = Validator.normalized(rec.profile!!), presharedKey = rec.presharedKey?.trim().orEmpty())
            }
            val profiles = body.profiles.map { rec ->
                if (rec.deleted) rec.copy(profile = null, password = null)
                else rec.copy(profile = ProfileValidator.normalized(rec.profile!!), password = rec.password ?: "")
            }
            // A missing direct list becomes an empty record rather than an error.
            return SyncDocument(profiles, exits, body.directList ?: SyncDirectRecord(0, 0L, "")) to null
        }

        /** An exit record's keys: blank is always fine (a placeholder or a no-PSK record), but
         *  any non-blank value must be a canonical WireGuard public key. */
        private fun keysAreSane(exit: SyncExitRecord): Boolean {
            val publicKey = exit.profile?.serverPublicKey?.trim().orEmpty()
            val psk = exit.presharedKey?.trim().orEmpty()
            return (publicKey.isEmpty() || WireGuardKeys.isCanonical(publicKey)) &&
                (psk.isEmpty() || WireGuardKeys.isCanonical(psk))
        }
    }

    @Serializable
    private class Header(
        val format: String? = null,
        val version: Int? = null,
    )

    @Serializable
    private class Body(
        val format: String,
        val version: Int,
        val profiles: List<SyncProfileRecord> = emptyList(),
        val exits: List<SyncExitRecord> = emptyList(),
        val directList: SyncDirectRecord? = null,
    )
}
