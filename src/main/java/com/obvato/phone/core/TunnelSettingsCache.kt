package com.obvato.phone.core

import java.util.concurrent.atomic.AtomicInteger

/**
 * Remembers the last built `TunnelSettings` for a limited lifetime. The composite `key` decides a hit:
 * a different profile, secrets or direct list misses instead of serving a stale value.
 *
 * Single-flight is not provided. Two launches for the same value may build at the same time and
 * both store their `TunnelSettings`.
 */
class TunnelSettingsCache(private val lifetimeMs: Long = LIFETIME_MS, private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    // A data class, so equality compares all three parts through their own equals.
    private data class Key(val profile: ExitProfile, val secrets: ExitSecrets, val directList: DirectList)

    private class Entry(val key: Key, val settings: TunnelSettings, val madeAtMs: Long)

    private var entry: Entry? = null

    /** Bumped by invalidate(). A value built across an invalidation must not repopulate the cache. */
    private var generation = 0L

    fun make(
        profile: ExitProfile,
        secrets: ExitSecrets,
        directList: DirectList,
        resolve: (String) -> String? = { IPv4Address.parse(it)?.toString() },
        resolveAll: (String) -> List<String> = { TunnelSettings.resolveAllIPv4(it) },
    ): TunnelSettings {
        val key = Key(profile, secrets, directList)
        // `now` is read before the build, so the entry's age starts at the miss, not at the end of
        // the build.
        val now = clock()
        val generationAtMiss: Long
        synchronized(this) {
            val current = entry
            // A negative age, with `madeAtMs` after `now`, is a miss. With the default lifetime,
            // an age of exactly 600000 ms is a miss.
            val valid = current != null && current.key == key && now - current.madeAtMs in 0 until lifetimeMs
            if (valid) return current!!.settings
            generationAtMiss = generation
        }
        // The build is outside the lock: it may resolve DNS.
        val allAttempts = AtomicInteger()
        val successful = AtomicInteger()
        val built =
            TunnelSettings.make(
                profile,
                secrets,
                directList,
                resolve,
                { name ->
                    val ips = resolveAll(name)
                    // Every lookup counts as an attempt. A name that resolves to an empty list
                    // counts as an attempt but not a success.
                    allAttempts.incrementAndGet()
                    if (ips.isNotEmpty()) successful.incrementAndGet()
                    ips
                },
            )
        synchronized(this) {
            // An invalidation since the miss means something changed; writing a value
            // built across that moment would hide it.
            if (generation != generationAtMiss) return built
            // Cached only if nothing needed resolving or at least one resolution returned addresses.
            if (allAttempts.get() == 0 || successful.get() > 0) {
                entry = Entry(key, built, now)
            }
        }
        return built
    }

    // Bumping the generation makes any make() already past its miss return its value without
    // storing it.
    fun invalidate(): Unit = synchronized(this) { entry = null; generation++ }

    companion object {
        /** Ten minutes. */
        const val LIFETIME_MS = 10 * 60 * 1000L
    }
}
