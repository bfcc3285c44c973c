package com.obvato.phone.core

import java.util.UUID

/** The local installation's complete post-sync view. */
class SyncMergeResult(
    val configuration: ContourConfiguration,
    val book: SyncBook,
    val secrets: Map<UUID, ExitSecrets>,
    val status: SyncStatus,
    val document: SyncDocument?,
    val uploaded: Set<UUID>,
    val remoteApplied: Boolean,
    val internalSecrets: Map<UUID, InternalSecrets> = emptyMap(),
)
