package com.obvato.phone.core

import java.io.IOException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Periodic download of the signed direct-list catalog for the device region.
 * The network fetch lives behind [DirectSetCatalogTransport].
 */
class DirectSetCatalogSync(
    private val transport: DirectSetCatalogTransport,
    private val store: DirectSetStore,
    internal val keyring: LicenseKeyring,
    private val country: () -> String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val _status = MutableStateFlow<DirectSetCatalogStatus>(DirectSetCatalogStatus.Idle)
    val status: StateFlow<DirectSetCatalogStatus> = _status.asStateFlow()

    private val running = Mutex()
    private var lastAttempt: Long? = null

    /** Region of the last attempt; a different region makes the next refresh due. */
    private var lastCountry: String? = null

    /** Fetches only when due: never attempted, region changed, or the interval has passed. */
    suspend fun refreshIfDue() {
        val now = clock()
        val attempt = lastAttempt
        val due = attempt == null || lastCountry != country() ||
            now - attempt >= if (_status.value is DirectSetCatalogStatus.Failed) {
                RETRY_INTERVAL
            } else {
                REFRESH_INTERVAL
            }
        if (due) refresh()
    }

    /** Always attempts unless a refresh is already running; returns whether it succeeded. */
    suspend fun refresh(): Boolean {
        // A refresh already in progress makes this return false at once rather than wait, so false
        // may mean "busy" as well as "failed".
        if (!running.tryLock()) return false
        try {
            val now = clock()
            val country = country()
            // The attempt is recorded before any fetch, so a failed or region-less attempt still
            // resets the interval used by refreshIfDue.
            lastAttempt = now
            lastCountry = country
            // Anything but two letters counts as no region, including the empty string
            // DirectSetRegion.current returns.
            if (country.length != 2) {
                // No region: no fetch, and any cached catalog is dropped.
                if (store.settings.catalog != null) {
                    store.update { it.copy(catalog = null) }
                }
                _status.value = DirectSetCatalogStatus.Ok(at = now)
                return true
            }
            _status.value = DirectSetCatalogStatus.Checking
            val current = store.settings.catalog
            // The ETag is sent only for a cached catalog of the same region; after a region change
            // the full catalog is downloaded.
            val etag = current?.takeIf { it.country == country }?.etag
            return try {
                val reply = transport.fetch(country, etag)
                // Null means the cached catalog is still current, so the store is left untouched.
                if (reply == null) {
                    _status.value = DirectSetCatalogStatus.Ok(at = now)
                    true
                } else {
                    val catalog = withContext(Dispatchers.Default) {
                        // The clock is in seconds and Date takes milliseconds.
                        DirectSetCatalogParser.parse(reply.body, keyring, country, reply.etag, Date(now * 1000))
                    }
                    // The store is written only when region, sets or ETag differ.
                    if (current == null || current.country != catalog.country ||
                        current.sets != catalog.sets || current.etag != catalog.etag
                    ) {
                        store.update { it.copy(catalog = catalog) }
                    }
                    _status.value = DirectSetCatalogStatus.Ok(at = now)
                    true
                }
            } catch (e: DirectSetCatalogException) {
                _status.value = DirectSetCatalogStatus.Failed(e.message)
                false
            } catch (e: DirectSetCatalogFailure) {
                _status.value = DirectSetCatalogStatus.Failed(e.message ?: "")
                false
            } catch (e: IOException) {
                // Some IOExceptions have no message, so the class name is shown instead.
                _status.value = DirectSetCatalogStatus.Failed(tr("Сайт недоступен: %s", e.message ?: e.javaClass.simpleName))
                false
            }
        } finally {
            // The early return above happens before try, so unlock runs only when the lock was
            // taken.
            running.unlock()
        }
    }

    companion object {
        /** 24 h between regular refreshes, in seconds. */
        const val REFRESH_INTERVAL: Long = 24 * 3600

        /** Interval after a failed attempt, in seconds. */
        const val RETRY_INTERVAL: Long = 30 * 60
    }
}
