package com.obvato.phone.data

import android.content.Context
import com.obvato.phone.core.SyncKey
import com.obvato.phone.core.SyncKeyStore
import java.io.File

/** The sync key, sealed with a key held in the Android keystore. */
class KeystoreSyncKeyStore(context: Context) : SyncKeyStore {
    private val file = File(context.filesDir, "Contour/sync.key")
    private val sealing = KeystoreKey("contour-sync")

    /** Null when no key is stored; a key that no longer opens throws. */
    override fun load(): SyncKey? = if (file.exists()) SyncKey(sealing.open(file.readBytes())) else null

    override fun save(key: SyncKey) = writeAtomically(file, sealing.seal(key.bytes))

    override fun remove() {
        file.delete()
    }
}
