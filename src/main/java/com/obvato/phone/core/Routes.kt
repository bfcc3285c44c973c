package com.obvato.phone.core

/** IPv4 route arithmetic: the included networks minus the excluded networks,
 *  expressed again as CIDRs. Ranges are handled as Long address pairs. */
object Routes {
    /** The routes covering [included] networks minus [excluded] networks. */
    fun complement(included: List<String>, excluded: List<String>): List<String> {
        // Unparsable strings are dropped. Merging leaves sorted, disjoint ranges, so each
        // exclusion can split a range at most once.
        var inc = merge(included.mapNotNull { IPv4Network.parse(it) }.map { it.first to it.last })
        for ((lo, hi) in merge(excluded.mapNotNull { IPv4Network.parse(it) }.map { it.first to it.last })) {
            val next = mutableListOf<Pair<Long, Long>>()
            for ((a, b) in inc) {
                if (hi < a || lo > b) { next.add(a to b); continue }
                if (lo > a) next.add(a to (lo - 1))
                if (hi < b) next.add((hi + 1) to b)
            }
            inc = next
        }
        return inc.flatMap { IPv4Network.cover(it.first, it.second) }.map(IPv4Network::toString)
    }

    /** Coalesce overlapping/adjacent ranges. */
    private fun merge(ranges: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        val sorted = ranges.sortedBy { it.first }
        val out = mutableListOf<Pair<Long, Long>>()
        for (r in sorted) {
            val last = out.lastOrNull()
            // The +1 also joins adjacent ranges, e.g. [0,9] and [10,20] become [0,20].
            if (last != null && r.first <= last.second + 1) {
                out[out.size - 1] = last.first to maxOf(last.second, r.second)
            } else {
                out.add(r)
            }
        }
        return out
    }
}
