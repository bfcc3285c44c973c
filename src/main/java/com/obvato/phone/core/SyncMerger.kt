/*
 * Merges the local configuration with a cloud sync document entry by entry, and returns the new
 * local view together with the document to upload. merge stops early on a disabled book or a
 * blocking file state. Otherwise it applies cloud deletions that win, then walks every known
 * profile id, every exit id and the direct list. For each one it builds a local stamp and compares
 * it with the cloud record's revision, time, computer and fingerprint. A private State carries the
 * configuration, book and secret maps that each step replaces or changes, so the steps depend on
 * running in this order. markAgreed and markWaiting only adjust the phase, book time and badges of
 * an earlier result.
 */
package com.obvato.phone.core

import java.util.UUID

/** Replace the profile with the same id in place, otherwise append it. */
fun ContourConfiguration.upsertProfile(profile: InternalProfile): ContourConfiguration =
    if (profiles.any { it.id == profile.id }) {
        copy(profiles = profiles.map { if (it.id == profile.id) profile else it })
    } else {
        copy(profiles = profiles + profile)
    }

/** Replace the exit with the same id in place, otherwise append it. */
fun ContourConfiguration.upsertExit(exit: ExitProfile): ContourConfiguration =
    if (exits.any { it.id == exit.id }) {
        copy(exits = exits.map { if (it.id == exit.id) exit else it })
    } else {
        copy(exits = exits + exit)
    }

object SyncMerger {
    fun merge(request: SyncMergeRequest): SyncMergeResult {
        // A disabled book returns the request untouched with status OFF and no document, before
        // the file state is looked at.
        if (!request.book.enabled) return result(request, SyncStatus.OFF)

        // Every file state except Missing, Erased and a readable Document blocks the merge;
        // blocked results keep all local data and badge each synced entry BLOCKED.
        when (val file = request.file) {
            SyncFileState.Unreadable -> return blocked(request, SyncPhase.Unreadable)
            SyncFileState.SignedOut -> return blocked(request, SyncPhase.SignedOut)
            SyncFileState.NeedsKey -> return blocked(request, SyncPhase.NeedsKey)
            SyncFileState.WrongKey -> return blocked(request, SyncPhase.WrongKey)
            is SyncFileState.Offline -> return blocked(request, SyncPhase.Offline(file.text))
            SyncFileState.Missing, SyncFileState.Erased, is SyncFileState.Document -> Unit
        }

        // Missing and Erased both continue with no cloud document, so every selected local entry
        // is emitted as a record and the run ends in WaitingUpload.
        val cloud = (request.file as? SyncFileState.Document)?.document
        val emitted = request.now
        // The secret maps are copied with toMutableMap, so the caller's maps are never changed.
        // Winning cloud deletions are applied before any entry is merged, so removed exits no
        // longer count as label clashes when incoming exits are validated.
        val state = State(
            request.configuration,
            request.book,
            request.secrets.toMutableMap(),
            request.internalSecrets.toMutableMap()
        ).also { it.dropWinningDeletes(cloud, request.computer, emitted) }
        val uploaded = mutableSetOf<UUID>()
        // Conflicts are keyed by the uppercase id string and replace the book's earlier conflicts
        // as a whole.
        val conflicts = mutableMapOf<String, String>()
        val profiles = mutableListOf<SyncProfileRecord>()
        val exits = mutableListOf<SyncExitRecord>()

        // Each adoption changes state.configuration, and validation reads that configuration, so
        // ids are visited in a fixed sorted order and later checks see earlier adoptions.
        profileIds(cloud, state).forEach { id ->
            val found = cloud?.profiles?.firstOrNull { it.id == id }
            val outcome = state.mergeProfile(id, found, request.computer, emitted)
            // An outcome without a record leaves the entry out of the new document; a changed
            // record also lists its id as uploaded, which markWaiting uses to set PENDING.
            outcome.record?.let {
                if (outcome.changed) uploaded += id
                profiles += it
            }
            outcome.conflict?.let { conflicts[id.syncKey()] = it }
        }
        exitIds(cloud, state).forEach { id ->
            val found = cloud?.exits?.firstOrNull { it.id == id }
            val outcome = state.mergeExit(id, found, request.computer, emitted)
            outcome.record?.let {
                if (outcome.changed) uploaded += id
                exits += it
            }
            outcome.conflict?.let { conflicts[id.syncKey()] = it }
        }

        val direct = state.mergeDirect(cloud?.directList, request.computer, emitted)
        state.book =
            state.book.copy(
                conflicts = conflicts,
                directConflict = direct.conflict
            )
        // Pruning to entries that still exist drops the secrets of exits and profiles removed
        // during the merge.
        state.secrets.keys.retainAll { key -> state.configuration.exit(key) != null }
        state.internals.keys.retainAll { key -> state.configuration.profile(key) != null }

        // Records are sorted by id string, so equal content always yields records in the same
        // order for the comparison with the cloud document.
        val merged = SyncDocument(profiles.sortedBy { it.id.toString() }, exits.sortedBy { it.id.toString() }, direct.record)
        val alreadySynced = cloud != null && cloud == merged
        // This becomes remoteApplied. It ignores book-only changes such as stamps and conflicts,
        // and fields of direct other than comments, own sets and enabled catalog sets.
        val localChanged =
            state.configuration.contentChanged(request.configuration) ||
                request.secrets != state.secrets ||
                request.internalSecrets != state.internals
        // Nothing needs writing when the merged document equals the cloud one, or when a cloud
        // document exists and neither an entry nor the direct list changed; with no cloud document
        // a write is always due.
        val noWrite = alreadySynced || (uploaded.isEmpty() && !direct.changed && cloud != null)
        var phase = establishedPhase(
            shouldWrite = !noWrite,
            conflicts = conflicts,
            direct = direct.conflict,
            agreedAt = state.book.lastAgreedAt,
            now = emitted
        )
        var book = state.book

        // An earlier agreement keeps its time.
        if (phase is SyncPhase.Agreed) {
            // Example: an agreement first reached at 1000 and merged again at 5000 stays
            // Agreed(1000); only a first agreement takes the merge time.
            val established = request.book.lastAgreedAt ?: emitted
            book = book.copy(lastAgreedAt = established)
            phase = SyncPhase.Agreed(established)
        }

        // The document is null when the cloud already holds exactly the merged content, so there
        // is nothing to upload.
        return SyncMergeResult(
            state.configuration,
            book,
            state.secrets,
            SyncStatus(phase, state.badges(conflicts)),
            if (alreadySynced) null else merged,
            uploaded,
            localChanged,
            state.internals
        )
    }

    /**
     * Only the book's lastAgreedAt and the phase change; the conflict text is rebuilt from the
     * book, not taken from the earlier status.
     */
    fun markAgreed(result: SyncMergeResult, now: Long): SyncMergeResult {
        // A remaining conflict keeps its phase instead of being marked agreed.
        val conflict = conflictLine(
            result.book.conflicts,
            result.book.directConflict
        )
        val (book, phase) =
            if (conflict != null) result.book to SyncPhase.Conflict(conflict)
            else result.book.copy(lastAgreedAt = now) to SyncPhase.Agreed(now)
        return SyncMergeResult(
            result.configuration,
            book,
            result.secrets,
            SyncStatus(phase, result.status.badges),
            result.document,
            result.uploaded,
            result.remoteApplied,
            result.internalSecrets
        )
    }

    /**
     * The phase is replaced with WaitingUpload even when the input phase was Conflict, Offline or
     * another blocking phase.
     */
    fun markWaiting(status: SyncStatus, uploaded: Set<UUID>): SyncStatus {
        // Entries that would otherwise be synced are stamped pending; conflicts
        // and blocked statuses keep their exact current value.
        val phase: SyncPhase = SyncPhase.WaitingUpload
        val badges =
            status.badges.mapValues { entry ->
                if (entry.key in uploaded && entry.value == SyncBadge.SYNCED) SyncBadge.PENDING
                else entry.value
            }
        return SyncStatus(phase, badges)
    }

    /**
     * Keeps the request's data as it was, with no document, nothing uploaded and remoteApplied
     * false.
     */
    private fun result(
        request: SyncMergeRequest,
        status: SyncStatus
    ) =
        SyncMergeResult(
            request.configuration,
            request.book,
            request.secrets,
            status,
            null,
            emptySet(),
            false,
            request.internalSecrets
        )

    /**
     * The book's stored conflicts are left as they were; every synced entry that still exists
     * locally is badged BLOCKED.
     */
    private fun blocked(request: SyncMergeRequest, phase: SyncPhase): SyncMergeResult {
        val state =
            State(
                request.configuration,
                request.book,
                request.secrets.toMutableMap()
            )
        return result(request, SyncStatus(phase, state.badges(emptyMap(), blocked = true)))
    }

    /**
     * Working copy passed through the merge steps: configuration and book are swapped for new
     * copies, while the two secret maps are changed in place.
     */
    private class State(
        var configuration: ContourConfiguration,
        var book: SyncBook,
        val secrets: MutableMap<UUID, ExitSecrets>,
        val internals: MutableMap<UUID, InternalSecrets> = mutableMapOf()
    )

    /**
     * A null record leaves the entry out of the new document; changed means this device wrote the
     * record; conflict holds the validation messages that stopped an adoption.
     */
    private class ProfileOutcome(
        val record: SyncProfileRecord? = null,
        val changed: Boolean = false,
        val conflict: String? = null
    )

    private class ExitOutcome(
        val record: SyncExitRecord? = null,
        val changed: Boolean = false,
        val conflict: String? = null
    )

    private class DirectOutcome(
        val record: SyncDirectRecord,
        val changed: Boolean = false,
        val conflict: String? = null
    )

    /**
     * SAME means revision, time and fingerprint all match, so neither side has to give way.
     */
    private enum class Winner {
        LOCAL,
        REMOTE,
        SAME
    }

    /**
     * Settles one profile by adopting the cloud record, publishing the local one or keeping the
     * cloud one, and returns the record that goes into the new document.
     */
    private fun State.mergeProfile(
        id: UUID,
        cloud: SyncProfileRecord?,
        computer: String,
        now: Long
    ): ProfileOutcome {
        val key = id.syncKey()
        val local = configuration.profile(id)
        val selected = book.syncsProfile(id) && local != null
        // With no local profile and no stamp the id has never been handled here, so the cloud
        // record is adopted if it passes validation and otherwise passed through so the document
        // keeps it.
        if (local == null && book.stamps[key] == null) {
            if (cloud == null) return ProfileOutcome()
            if (cloud.deleted) return ProfileOutcome(cloud)
            val value = cloud.profile ?: return ProfileOutcome(cloud)
            val secrets = InternalSecrets(cloud.password.orEmpty())
            val conflict = proposalConflict(value, secrets, configuration)
            if (conflict != null) return ProfileOutcome(cloud, conflict = conflict)
            configuration = configuration.upsertProfile(value)
            // Taking the cloud stamp unchanged means the next merge makes no new revision, as long
            // as the local fingerprint still matches it.
            book = book.withProfile(cloud.id, true)
            this.internals[cloud.id] = secrets
            book =
                book.copy(
                    stamps =
                        book.stamps +
                            (key to SyncStamp(cloud.revision, cloud.modifiedAt, cloud.computer, cloud.fingerprint))
                )
            return ProfileOutcome(cloud)
        }

        // An unselected or missing profile is fingerprinted as the literal deleted, matching the
        // fingerprint stored on tombstone stamps.
        val normalizedProfile = local?.let { ProfileValidator.normalized(it) } ?: InternalProfile(id)
        val stored = this.internals[id] ?: InternalSecrets()
        // A synced profile without a stored password cannot rebuild its full record. Its stored
        // stamp fingerprint stands in for its own, and in every branch below such a profile never
        // publishes its own record.
        val authoritativeOnly = selected && stored.password.isEmpty()
        val ownFingerprint =
            when {
                !selected -> "deleted"
                else -> SyncFingerprint.profile(normalizedProfile, stored.password)
            }
        val authoritativeFingerprint =
            if (authoritativeOnly) book.stamps[key]?.fingerprint else null
        val effectiveFingerprint = authoritativeFingerprint ?: ownFingerprint
        // See localStamp: a changed fingerprint raises the revision above both the stored and the
        // cloud revision.
        val own = book.stamps[key].localStamp(effectiveFingerprint, cloud?.revision, now, computer)

        // With no cloud record, an unselected entry drops its stamp and leaves the document; a
        // password-less one emits nothing and keeps its old stamp; any other is published as
        // changed.
        if (cloud == null) {
            if (!selected) {
                book = book.copy(stamps = book.stamps - key)
                return ProfileOutcome()
            }
            if (authoritativeOnly) return ProfileOutcome()
            book = book.copy(stamps = book.stamps + (key to own))
            return ProfileOutcome(
                SyncProfileRecord(
                    id,
                    own.revision,
                    own.modifiedAt,
                    false,
                    own.computer,
                    normalizedProfile,
                    stored.password
                ),
                true
            )
        }

        // Example: local rev 3 against cloud rev 2 gives LOCAL whatever the dates or fingerprints
        // are.
        return when (winner(own, cloud.revision, cloud.modifiedAt, cloud.computer, effectiveFingerprint, cloud.fingerprint)) {
            Winner.LOCAL ->
                if (authoritativeOnly) ProfileOutcome(cloud)
                else {
                    book = book.copy(stamps = book.stamps + (key to own))
                    // A winning unselected entry publishes a tombstone with no body or password.
                    if (!selected) {
                        ProfileOutcome(
                            SyncProfileRecord(
                                id,
                                own.revision,
                                own.modifiedAt,
                                true,
                                own.computer
                            ),
                            true
                        )
                    } else {
                        ProfileOutcome(
                            SyncProfileRecord(
                                id,
                                own.revision,
                                own.modifiedAt,
                                false,
                                own.computer,
                                normalizedProfile,
                                stored.password
                            ),
                            true
                        )
                    }
                }

            Winner.REMOTE -> {
                // A winning cloud deletion removes the profile, its selection and its password
                // only if it was selected here; the stamp records the deletion either way.
                if (cloud.deleted) {
                    if (selected) {
                        configuration =
                            configuration.copy(profiles = configuration.profiles.filterNot { it.id == id })
                        book = book.withProfile(id, false)
                        this.internals.remove(id)
                    }
                    book =
                        book.copy(
                            stamps =
                                book.stamps +
                                    (key to own.replacing(cloud, "deleted"))
                        )
                    return ProfileOutcome(cloud)
                }
                // A non-deleted record with no body is passed through unchanged.
                val value = cloud.profile ?: return ProfileOutcome(cloud)
                val secrets = InternalSecrets(cloud.password.orEmpty())
                val conflict = proposalConflict(value, secrets, configuration)
                if (conflict != null) return ProfileOutcome(cloud, conflict = conflict)
                // The id is forced to the record key, so a body with another id cannot add a
                // second profile.
                val profile = value.copy(id = id)
                configuration = configuration.upsertProfile(profile)
                book = book.withProfile(id, true)
                this.internals[id] = secrets
                book =
                    book.copy(
                        stamps =
                            book.stamps +
                                (key to own.replacing(cloud, cloud.fingerprint))
                    )
                ProfileOutcome(cloud)
            }
            // Only the stamp's revision, time and computer come from the cloud. A password-less
            // profile also takes the cloud password when one is present, which ends its
            // password-less handling on the next merge.
            Winner.SAME -> {
                book =
                    book.copy(
                        stamps =
                            book.stamps +
                                (key to own.replacing(cloud, effectiveFingerprint))
                    )
                if (authoritativeOnly && cloud.password.orEmpty().isNotEmpty()) {
                    this.internals[id] = InternalSecrets(cloud.password.orEmpty())
                }
                ProfileOutcome(cloud)
            }
        }
    }

    /**
     * Same decision as mergeProfile, except that the tunnel address and the private key stay on
     * this device: published records blank the address, and adopted ones keep the local address
     * and private key.
     */
    private fun State.mergeExit(
        id: UUID,
        cloud: SyncExitRecord?,
        computer: String,
        now: Long
    ): ExitOutcome {
        val key = id.syncKey()
        val local = configuration.exit(id)
        val selected = book.syncsExit(id) && local != null
        if (local == null && book.stamps[key] == null) {
            if (cloud == null) return ExitOutcome()
            if (cloud.deleted) return ExitOutcome(cloud)
            val value =
                cloud.profile ?: return ExitOutcome(cloud)
            // A new exit gets an empty address, which forMember replaces with a default
            // ExitProfile's tunnel address; its private key starts empty.
            val adopted = value.forMember(cloud.id, "")
            val sharedSecrets =
                ExitSecrets("", cloud.presharedKey.orEmpty())
            val conflict = proposalConflict(adopted, sharedSecrets, configuration)
            if (conflict != null) return ExitOutcome(cloud, conflict = conflict)
            configuration = configuration.upsertExit(adopted)
            book = book.withExit(cloud.id, true)
            secrets[cloud.id] = sharedSecrets
            book =
                book.copy(
                    stamps =
                        book.stamps +
                            (key to SyncStamp(cloud.revision, cloud.modifiedAt, cloud.computer, cloud.fingerprint))
                )
            // changed is set when shared() yields a record that differs from the received one, so
            // that form gets uploaded.
            val canonical = cloud.shared()
            return ExitOutcome(canonical, canonical != cloud)
        }

        // Exits have no password-less rule; a missing local secret counts as default ExitSecrets
        // in the fingerprint.
        val normalized = local?.let { Validator.normalized(it) } ?: ExitProfile(id)
        val existingSecrets = secrets[id] ?: ExitSecrets()
        val ownFingerprint =
            if (!selected) "deleted"
            else SyncFingerprint.exit(normalized, existingSecrets.presharedKey)
        val own = book.stamps[key].localStamp(ownFingerprint, cloud?.revision, now, computer)

        if (cloud == null) {
            if (!selected) {
                book = book.copy(stamps = book.stamps - key)
                return ExitOutcome()
            }
            // Published exit records go out through forSync, so the per-device tunnel address
            // never leaves the device.
            book = book.copy(stamps = book.stamps + (key to own))
            return ExitOutcome(
                SyncExitRecord(
                    id,
                    own.revision,
                    own.modifiedAt,
                    false,
                    own.computer,
                    normalized.forSync(),
                    existingSecrets.presharedKey
                ),
                true
            )
        }

        return when (winner(own, cloud.revision, cloud.modifiedAt, cloud.computer, ownFingerprint, cloud.fingerprint)) {
            Winner.LOCAL -> {
                book = book.copy(stamps = book.stamps + (key to own))
                if (!selected) {
                    ExitOutcome(
                        SyncExitRecord(
                            id,
                            own.revision,
                            own.modifiedAt,
                            true,
                            own.computer
                        ),
                        true
                    )
                } else {
                    ExitOutcome(
                        SyncExitRecord(
                            id,
                            own.revision,
                            own.modifiedAt,
                            false,
                            own.computer,
                            normalized.forSync(),
                            existingSecrets.presharedKey
                        ),
                        true
                    )
                }
            }

            Winner.REMOTE -> {
                if (cloud.deleted) {
                    if (selected) {
                        configuration = configuration.copy(exits = configuration.exits.filterNot { it.id == id })
                        book = book.withExit(id, false)
                        secrets.remove(id)
                    }
                    book =
                        book.copy(
                            stamps =
                                book.stamps +
                                    (key to own.replacing(cloud, "deleted"))
                        )
                    return ExitOutcome(cloud)
                }
                val value = cloud.profile ?: return ExitOutcome(cloud)
                // The incoming exit keeps this device's own tunnel address.
                val merged =
                    value.forMember(
                        cloud.id,
                        local?.let { Validator.normalized(it) }?.tunnelAddress.orEmpty()
                    )
                // The cloud supplies only the preshared key; the private key already stored here
                // is kept.
                val shared = ExitSecrets(existingSecrets.privateKey, cloud.presharedKey.orEmpty())
                val conflict = proposalConflict(merged, shared, configuration)
                if (conflict != null) return ExitOutcome(cloud, conflict = conflict)
                configuration = configuration.upsertExit(merged)
                book = book.withExit(cloud.id, true)
                secrets[cloud.id] = shared
                book =
                    book.copy(
                        stamps =
                            book.stamps +
                                (key to own.replacing(cloud, cloud.fingerprint))
                    )
                val canonical = cloud.shared()
                ExitOutcome(canonical, canonical != cloud)
            }
            Winner.SAME -> {
                book =
                    book.copy(
                        stamps =
                            book.stamps +
                                (key to own.replacing(cloud, ownFingerprint))
                    )
                // As with adoption, a record that shared() rewrites is marked changed so its new
                // form is uploaded.
                val canonical = cloud.shared()
                ExitOutcome(canonical, canonical != cloud)
            }
        }
    }

    /**
     * Merges the single direct list under the same stamp rules. The fingerprint covers both the
     * list and configuration.direct, so a change to either raises the revision.
     */
    private fun State.mergeDirect(
        cloud: SyncDirectRecord?,
        computer: String,
        now: Long
    ): DirectOutcome {
        val selections = configuration.directList
        // The list goes through a zero-stamp record and is read back, so it is in record form
        // before it is fingerprinted or compared.
        val localList =
            SyncDirectRecord(0, 0, "", selections.addresses, selections.domains).list
        val localFingerprint =
            SyncDirectRecord.of(0, 0, "", localList, configuration.direct).fingerprint
        val own = book.directStamp.localStamp(localFingerprint, cloud?.revision, now, computer)

        // Adopting takes the cloud list, lets the record apply its settings onto the current
        // direct configuration, and takes over the cloud stamp.
        fun adopt(record: SyncDirectRecord): DirectOutcome {
            configuration =
                configuration.copy(
                    directList = record.list,
                    direct = record.apply(configuration.direct)
                )
            book = book.copy(directStamp = own.replacing(record, record.fingerprint))
            return DirectOutcome(record)
        }

        // With no cloud record the local list is always published as changed.
        cloud ?: run {
            book = book.copy(directStamp = own)
            return DirectOutcome(
                SyncDirectRecord.of(
                    own.revision,
                    own.modifiedAt,
                    own.computer,
                    localList,
                    configuration.direct
                ),
                true
            )
        }

        return when (
            winner(
                own,
                cloud.revision,
                cloud.modifiedAt,
                cloud.computer,
                localFingerprint,
                cloud.fingerprint
            )
        ) {
            Winner.LOCAL -> {
                book = book.copy(directStamp = own)
                DirectOutcome(
                    SyncDirectRecord.of(
                        own.revision,
                        own.modifiedAt,
                        own.computer,
                        localList,
                        configuration.direct
                    ),
                    true
                )
            }
            Winner.REMOTE -> {
                // Same settings under another revision: only the stamp is taken over.
                if (localFingerprint == cloud.fingerprint) {
                    book = book.copy(directStamp = own.replacing(cloud, localFingerprint))
                    DirectOutcome(cloud)
                } else {
                    adopt(cloud)
                }
            }
            // Equal revision, time and fingerprint: only the cloud's revision, time and computer
            // are recorded.
            Winner.SAME -> {
                book = book.copy(directStamp = own.replacing(cloud, localFingerprint))
                DirectOutcome(cloud)
            }
        }
    }

    /**
     * Example: a stored stamp at rev 3 with fingerprint A, a local fingerprint now B and cloud rev
     * 5 give rev 6 at now from this computer. An unchanged fingerprint keeps the stored stamp.
     * With no stored stamp, an entry the cloud lacks starts at rev 1, and one the cloud has gets a
     * zero stamp that loses to any cloud record with a positive revision.
     */
    private fun SyncStamp?.localStamp(
        fingerprint: String,
        cloudRevision: Int?,
        now: Long,
        computer: String
    ): SyncStamp {
        if (this != null && this.fingerprint != fingerprint) {
            return SyncStamp(
                maxOf(cloudRevision ?: 0, revision) + 1,
                now,
                computer,
                fingerprint
            )
        }
        if (this != null) return this
        if (cloudRevision == null) return SyncStamp(1, now, computer, fingerprint)
        return SyncStamp(0, 0, "", fingerprint)
    }

    /**
     * Copies the record's revision, time and computer with the given fingerprint; the receiver's
     * own values are not used.
     */
    private fun SyncStamp.replacing(record: SyncProfileRecord, fingerprint: String) =
        SyncStamp(record.revision, record.modifiedAt, record.computer, fingerprint)

    private fun SyncStamp.replacing(record: SyncExitRecord, fingerprint: String) =
        SyncStamp(record.revision, record.modifiedAt, record.computer, fingerprint)

    private fun SyncStamp.replacing(record: SyncDirectRecord, fingerprint: String) =
        SyncStamp(record.revision, record.modifiedAt, record.computer, fingerprint)

    /**
     * A higher revision wins, then the later modifiedAt. Equal fingerprints at that point mean
     * SAME. Remaining ties go to the greater computer name, then the greater fingerprint, by
     * string order, so every device settles them alike. Example: both sides at rev 4 and time 900
     * with different fingerprints and computers alpha and beta give the win to beta.
     */
    private fun winner(
        local: SyncStamp,
        remoteRevision: Int,
        remoteDate: Long,
        remoteComputer: String,
        localFingerprint: String,
        remoteFingerprint: String
    ): Winner =
        when {
            local.revision != remoteRevision -> if (local.revision > remoteRevision) Winner.LOCAL else Winner.REMOTE
            local.modifiedAt != remoteDate -> if (local.modifiedAt > remoteDate) Winner.LOCAL else Winner.REMOTE
            localFingerprint == remoteFingerprint -> Winner.SAME
            local.computer != remoteComputer -> if (local.computer > remoteComputer) Winner.LOCAL else Winner.REMOTE
            localFingerprint > remoteFingerprint -> Winner.LOCAL
            else -> Winner.REMOTE
        }

    private fun ExitProfile.forSync() =
        copy(tunnelAddress = "")

    /**
     * An empty address falls back to a default ExitProfile's tunnel address; the body is
     * normalized before the id and address are set.
     */
    private fun ExitProfile.forMember(id: UUID, privateAddress: String) =
        Validator.normalized(this).copy(id = id, tunnelAddress = privateAddress.ifEmpty { ExitProfile().tunnelAddress })

    // A record that fails validation is refused before the merge adopts it.
    private fun proposalConflict(
        candidate: ExitProfile,
        secrets: ExitSecrets,
        current: ContourConfiguration
    ): String? {
        // The display names of all other exits are passed to the validator, including exits
        // adopted earlier in this merge.
        val sharedLabels =
            current.exits
                .filterNot { it.id == candidate.id }
                .map { it.displayName }
        val errors =
            Validator.validate(
                candidate,
                secrets,
                sharedLabels,
                true
            )
        // All messages are joined with newlines; an empty error list yields null, meaning no
        // conflict.
        return errors.takeIf { it.isNotEmpty() }?.joinToString("\n") { it.message }
    }

    private fun proposalConflict(
        candidate: InternalProfile,
        secrets: InternalSecrets,
        current: ContourConfiguration
    ): String? {
        // The profile is validated inside the configuration as it would look once adopted,
        // replacing any profile with the same id.
        val errors =
            ProfileValidator.validate(
                candidate,
                secrets.password,
                current.upsertProfile(candidate)
            )
        return errors.takeIf { it.isNotEmpty() }?.joinToString("\n") { it.message }
    }

    /**
     * Only profiles, exits, the direct list and three fields of direct are compared; other direct
     * fields do not count as a local change.
     */
    private fun ContourConfiguration.contentChanged(before: ContourConfiguration) =
        profiles != before.profiles || exits != before.exits || directList != before.directList ||
            direct.comments != before.direct.comments || direct.ownSets != before.direct.ownSets ||
            direct.enabledCatalogSets != before.direct.enabledCatalogSets

    /**
     * Stamps are shared by profiles and exits, so stamp keys that are exit ids are left out. The
     * remaining keys keep a profile deleted here in the loop so its tombstone can still be
     * published.
     */
    private fun profileIds(
        cloud: SyncDocument?,
        state: State
    ): List<UUID> {
        val exits = exitIds(cloud, state).toSet()
        return (
            cloud?.profiles.orEmpty().map { it.id } +
                ids(state.book.profiles) +
                state.configuration.profiles.map { it.id } +
                ids(state.book.stamps.keys).filterNot { it in exits }
        ).distinct().sortedBy { it.syncKey() }
    }

    /**
     * Exit ids come from the cloud, the book's selection and the configuration, sorted by their
     * uppercase key.
     */
    private fun exitIds(
        cloud: SyncDocument?,
        state: State
    ): List<UUID> =
        (
            cloud?.exits.orEmpty().map { it.id } +
                ids(state.book.exits) +
                state.configuration.exits.map { it.id }
        ).distinct().sortedBy { it.syncKey() }

    /**
     * Keys that do not parse as a UUID are skipped.
     */
    private fun ids(keys: Iterable<String>) =
        keys.mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }

    // Key of an entry in the book's stamps and conflicts.
    private fun UUID.syncKey() = toString().uppercase()

    /**
     * Only ids that are selected in the book and present in the configuration get a badge; a
     * conflict or a blocked run badges them BLOCKED.
     */
    private fun State.badges(
        conflicts: Map<String, String>,
        blocked: Boolean = false
    ): Map<UUID, SyncBadge> {
        val ids =
            ids(book.profiles).filter { configuration.profile(it) != null } +
                ids(book.exits).filter { configuration.exit(it) != null }
        return ids.associateWith { id ->
            when {
                blocked -> SyncBadge.BLOCKED
                id.syncKey() in conflicts -> SyncBadge.BLOCKED
                else -> SyncBadge.SYNCED
            }
        }
    }

    /**
     * A needed write comes before a conflict, and a conflict comes before agreement.
     */
    private fun establishedPhase(
        shouldWrite: Boolean,
        conflicts: Map<String, String>,
        direct: String?,
        agreedAt: Long?,
        now: Long
    ): SyncPhase {
        if (shouldWrite) return SyncPhase.WaitingUpload
        conflictLine(conflicts, direct)?.let { return SyncPhase.Conflict(it) }
        return SyncPhase.Agreed(agreedAt ?: now)
    }

    /**
     * Example: conflicts B to x and A to y, plus a direct conflict z, give y, x and z on separate
     * lines; null when there are none.
     */
    private fun conflictLine(
        conflicts: Map<String, String>,
        direct: String?
    ): String? =
        (conflicts.keys.sorted().mapNotNull(conflicts::get) + listOfNotNull(direct))
            .takeIf { it.isNotEmpty() }
            ?.joinToString("\n")

    // Applies cloud deletions that win over the local entry before the entries are merged.
    private fun State.dropWinningDeletes(cloud: SyncDocument?, computer: String, now: Long) {
        // Only deletions in a present cloud document count.
        if (cloud == null) return

        // Only selected profiles that still exist locally are checked; the cloud side is compared
        // under the literal fingerprint deleted.
        cloud.profiles.filter { it.deleted }.forEach { remote ->
            val local = configuration.profile(remote.id) ?: return@forEach
            if (!book.syncsProfile(remote.id)) return@forEach
            val key = remote.id.syncKey()
            val profile = ProfileValidator.normalized(local)
            val secrets = this.internals[remote.id] ?: InternalSecrets()
            val fingerprint = SyncFingerprint.profile(profile, secrets.password)
            val own = book.stamps[key].localStamp(fingerprint, remote.revision, now, computer)
            // Only a cloud win removes the entry; a local win leaves it for the main pass, which
            // then publishes the local record.
            if (winner(own, remote.revision, remote.modifiedAt, remote.computer, fingerprint, "deleted") == Winner.REMOTE) {
                configuration = configuration.copy(profiles = configuration.profiles.filterNot { it.id == remote.id })
                book = book.withProfile(remote.id, false)
                this.internals.remove(remote.id)
                // The tombstone stamp means the later pass for this id finds a stamp and does not
                // treat the id as new.
                book = book.copy(stamps = book.stamps + (key to SyncStamp(remote.revision, remote.modifiedAt, remote.computer, "deleted")))
            }
        }

        cloud.exits.filter { it.deleted }.forEach { remote ->
            val local = configuration.exit(remote.id) ?: return@forEach
            if (!book.syncsExit(remote.id)) return@forEach
            val key = remote.id.syncKey()
            val profile = Validator.normalized(local)
            val stored = this.secrets[remote.id] ?: ExitSecrets()
            val fingerprint = SyncFingerprint.exit(profile, stored.presharedKey)
            val own = book.stamps[key].localStamp(fingerprint, remote.revision, now, computer)
            // Exits compare against the cloud record's own fingerprint instead of the literal
            // deleted.
            if (winner(own, remote.revision, remote.modifiedAt, remote.computer, fingerprint, remote.fingerprint) == Winner.REMOTE) {
                configuration = configuration.copy(exits = configuration.exits.filterNot { it.id == remote.id })
                book = book.withExit(remote.id, false)
                this.secrets.remove(remote.id)
                book = book.copy(stamps = book.stamps + (key to SyncStamp(remote.revision, remote.modifiedAt, remote.computer, "deleted")))
            }
        }
    }
}
