package com.obvato.phone.core

/** Replace the profile with the same id in place, otherwise append it. */
fun ContourConfiguration.upsertProfile(profile: InternalProfile): ContourConfiguration =
    if (profiles.any { it.id == profile.id }) {
        // Keeps list order; every entry sharing the id is replaced, so duplicates all become this
        // profile.
        copy(profiles = profiles.map { if (it.id == profile.id) profile else it })
    } else {
        // New ids go last.
        copy(profiles = profiles + profile)
    }

/** Replace the exit with the same id in place, otherwise append it. */
fun ContourConfiguration.upsertExit(exit: ExitProfile): ContourConfiguration =
    if (exits.any { it.id == exit.id }) {
        copy(exits = exits.map { if (it.id == exit.id) exit else it })
    } else {
        copy(exits = exits + exit)
    }
