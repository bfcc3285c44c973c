/*
 * Holds the full routing setup (profiles, exits and direct settings) as one serializable value
 * with lookups by id.
 */
package com.obvato.phone.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Полный конфиг маршрутизации. Сериализуется через kotlinx-serialization.
 */
@Serializable
data class ContourConfiguration(
    val profiles: List<InternalProfile> = emptyList(),
    val exits: List<ExitProfile> = emptyList(),
    val directList: DirectList = DirectList(),
    val direct: DirectSettings = DirectSettings(),
) {
    /**
     * Linear scan that returns null when absent; on duplicate ids the first match wins.
     */
    fun exit(id: UUID): ExitProfile? = exits.firstOrNull { it.id == id }
    fun profile(id: UUID): InternalProfile? = profiles.firstOrNull { it.id == id }
}
