package com.obvato.phone.core

import java.util.UUID

/** Local state needed to merge a remote sync document. */
class SyncMergeRequest(
    val configuration: ContourConfiguration,
    val book: SyncBook,
    val secrets: Map<UUID, ExitSecrets>,
    val file: SyncFileState,
    val computer: String,
    val now: Long,
    val internalSecrets: Map<UUID, InternalSecrets> = emptyMap(),
)
