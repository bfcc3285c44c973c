/*
 * Checks three things. First, how ContourConfiguration merges the configured direct list with
 * enabled own sets and catalog sets into effectiveDirectList. Second, how the legacy list is moved
 * into its own set exactly once. Third, which problem DirectEntryCheck reports for a single typed
 * entry. The expected values trace the merge rules case by case: networks covered by another
 * network or by a profile are dropped, and only the first spelling of a domain survives.
 */
package com.obvato.phone.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class DirectListTest {
    /**
     * Builds an own set named "set" whose entries carry no comments; the flag decides whether the
     * merge reads the set at all.
     */
    private fun own(enabled: Boolean, vararg values: String) =
        OwnDirectSet(name = "set", enabled = enabled, entries = values.map { DirectEntry(it) })

    // DomainName splits labels on a blank separator, so only single-label names parse as domains.
    @Test
    fun composedListAddsEnabledSetsAroundTheProfiles() {
        val configuration = ContourConfiguration(
            profiles = listOf(InternalProfile(name = "office", addresses = listOf("192.168.10.0/24"), domains = listOf("intranet"))),
            directList = DirectList(addresses = listOf("172.16.0.0/12", "junk"), domains = listOf("nas")),
            direct = DirectSettings(
                ownSets = listOf(
                    own(true, "10.0.0.0/8", "10.20.0.0/16", "192.168.10.128/25", "127.0.0.0/8", "intranet", "NAS", "wiki", "bad!name"),
                    own(false, "100.64.0.0/10"),
                ),
                enabledCatalogSets = listOf("ru"),
                catalog = CachedCatalog("RU", sets = listOf(
                    CatalogSet(id = "ru", name = "RU", entries = listOf(DirectEntry("77.88.0.0/18"), DirectEntry("wiki"))),
                    CatalogSet(id = "off", name = "Off", entries = listOf(DirectEntry("5.255.255.0/24"))),
                )),
            ),
        )
        assertEquals(
            DirectList(
                // The /16 inside the /8 collapses; the profile's network, loopback and the
                // unparsable legacy entry are dropped.
                addresses = listOf("172.16.0.0/12", "10.0.0.0/8", "77.88.0.0/18"),
                // The profile's domain and repeats are skipped, own sets before the catalog.
                domains = listOf("nas", "wiki"),
            ),
            configuration.effectiveDirectList,
        )

        // Without set entries the configured list comes back untouched.
        val plain = configuration.copy(direct = DirectSettings())
        // assertSame rather than assertEquals: with nothing to merge the getter must hand back the
        // very same DirectList object.
        assertSame(plain.directList, plain.effectiveDirectList)
    }

    @Test
    fun legacyListFoldsIntoItsOwnSetOnce() {
        // The comment for "nas" lives in the DirectSettings comments map, and an existing own set
        // already uses the name the legacy set would take.
        val configuration = ContourConfiguration(
            directList = DirectList(addresses = listOf("10.1.0.0/16"), domains = listOf("nas")),
            direct = DirectSettings(comments = mapOf("nas" to "storage"), ownSets = listOf(OwnDirectSet(name = "Мои записи"))),
        )
        // The non-null assertion relies on folding returning a new configuration while there is a
        // legacy list to move.
        val folded = configuration.foldingLegacyDirectList()!!
        val set = folded.direct.ownSets.single { it.id == OwnDirectSet.LEGACY_ID }
        // The name clashes with the existing own set, so " (1)" is appended to it.
        assertEquals("Мои записи (1)", set.name)
        // Addresses come before domains, and the comment moves from the map onto the domain's
        // entry.
        assertEquals(listOf(DirectEntry("10.1.0.0/16"), DirectEntry("nas", "storage")), set.entries)
        assertEquals(DirectList(), folded.directList)
        assertEquals(emptyMap<String, String>(), folded.direct.comments)
        // After folding, the legacy list and comments are empty, so a second fold returns null and
        // the step cannot run twice.
        assertNull(folded.foldingLegacyDirectList())
    }

    @Test
    fun entryCheckNamesTheProblem() {
        // Surrounding spaces are trimmed, and the Ok result carries the cleaned text together with
        // a flag that is true for this network.
        assertEquals(DirectEntryCheck.Result.Ok("10.0.0.0/8", true), DirectEntryCheck.check(" 10.0.0.0/8 "))
        assertEquals(DirectEntryCheck.Result.Problem("Пустая запись"), DirectEntryCheck.check("  "))
        assertEquals(
            DirectEntryCheck.Result.Problem("Сеть указана адресом хоста. Имелось в виду 10.1.2.0/24?"),
            DirectEntryCheck.check("10.1.2.3/24"),
        )
        // A /4 is wider than the /8 limit named in the message, so the entry is refused.
        assertEquals(
            DirectEntryCheck.Result.Problem("0.0.0.0/4 нельзя направить в туннель или сеть слишком широкая (нужна маска /8 или уже)"),
            DirectEntryCheck.check("0.0.0.0/4"),
        )
    }
}
