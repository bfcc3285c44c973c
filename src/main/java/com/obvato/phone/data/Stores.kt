package com.obvato.phone.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * Every persisted document is written to a temporary sibling and renamed into place, so one
 * crash mid-write can't leave a half-file where the last good copy used to be.
 */
fun writeAtomically(file: File, text: String) = writeAtomically(file, text.toByteArray())

fun writeAtomically(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    // The temporary file is a sibling, so the rename stays within one directory.
    val temporary = File(file.parentFile, "${file.name}.tmp")
    FileOutputStream(temporary).use {
        it.write(bytes)
        it.flush()
        // Forces the bytes to disk before the rename; otherwise a power loss could leave an empty
        // file under the real name.
        it.fd.sync()
    }
    // renameTo reports failure by returning false rather than throwing, so the leftover temporary
    // file is removed here.
    if (!temporary.renameTo(file)) {
        temporary.delete()
        throw IOException("не удалось заменить ${file.name}")
    }
}

/** Copies an unreadable file aside and returns the copy's name, or null when copying fails. */
fun keepDamagedCopy(file: File): String? = runCatching {
    // The millisecond suffix keeps each damaged copy separate.
    val copy = File(file.parentFile, "${file.name}.broken-${System.currentTimeMillis()}")
    file.copyTo(copy)
    copy.name
}.getOrNull()

/** The one JSON shape every store file is written in. */
val storeJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    // Null fields are left out of the file, and missing nullable fields read back as null.
    explicitNulls = false
    prettyPrint = true
}
