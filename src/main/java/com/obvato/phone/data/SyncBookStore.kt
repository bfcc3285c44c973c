package com.obvato.phone.data

import com.obvato.phone.core.SyncBook
import java.io.File

/** Loads and saves the sync book file. */
class SyncBookStore(private val file: File) {
    /** A damaged document is copied aside and reads as an empty one. */
    fun load(): SyncBook {
        if (!file.exists()) return SyncBook()
        // runCatching also catches read errors, not only parse failures.
        return runCatching { storeJson.decodeFromString(SyncBook.serializer(), file.readText()) }
            .getOrElse {
                // The copy's name is discarded, and the damaged file stays in place until the next
                // save.
                keepDamagedCopy(file)
                SyncBook()
            }
    }

    fun save(book: SyncBook) = writeAtomically(file, storeJson.encodeToString(SyncBook.serializer(), book))
}
