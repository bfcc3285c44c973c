package com.obvato.phone.core

import java.util.UUID

/** Keeps one [GatewayPauseMark] per profile across process restarts. */
interface GatewayPauseMarkStore {
    fun save(profileId: UUID, mark: GatewayPauseMark)

    fun load(profileId: UUID): GatewayPauseMark?

    fun clear(profileId: UUID)
}
