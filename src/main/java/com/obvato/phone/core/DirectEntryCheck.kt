package com.obvato.phone.core

/**
 * Checks the free-form value of a [DirectEntry]: an IPv4 network or a domain name.
 */
object DirectEntryCheck {

    /** Minimum network prefix length named in the problem message. */
    const val MINIMUM_PREFIX_LENGTH = 8

    sealed interface Result {
        /** value — canonical form of the entry; isNetwork — whether it is an IPv4 network. */
        data class Ok(val value: String, val isNetwork: Boolean) : Result
        data class Problem(val message: String) : Result
    }

    /**
     * Tries an IPv4 network, then a network written with a host address, then a domain name; the
     * first form that parses decides the result.
     */
    fun check(text: String): Result {
        val t = text.trim()
        // Whitespace-only text counts as empty after trimming.
        if (t.isEmpty()) return Result.Problem(tr("Пустая запись"))

        val network = IPv4Network.parse(t)
        if (network != null) {
            // A network that parses but is unusable is rejected here and is never retried as a
            // domain name.
            if (!DirectListComposer.usable(network))
                return Result.Problem(
                    tr(
                        "%s нельзя направить в туннель или сеть слишком широкая (нужна маска /%d или уже)",
                        network,
                        MINIMUM_PREFIX_LENGTH,
                    ),
                )
            return Result.Ok(network.toString(), isNetwork = true)
        }

        // A network written with a host address: suggest the canonical form
        IPv4Network.canonicalSuggestion(t)?.let {
            return Result.Problem(tr("Сеть указана адресом хоста. Имелось в виду %s?", it))
        }

        val host = DomainName.parseUserInput(t)
        // A domain name is accepted only without a slash.
        if (host != null && '/' !in t) return Result.Ok(host.value, isNetwork = false)

        return Result.Problem(tr("«%s» — не IPv4-адрес, не сеть и не доменное имя", t))
    }
}
