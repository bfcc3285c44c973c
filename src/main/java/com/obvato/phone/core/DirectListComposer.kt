package com.obvato.phone.core

object DirectListComposer {

    /**
     * Итоговый список DIRECT для телефона:
     * записи включённых собственных наборов и активных наборов каталога
     * добавляются к уже заданному directList, за вычетом записей, пересекающихся
     * с сетями или доменами профилей.
     *
     * Если в наборах нет ни одной записи, возвращается directList конфигурации
     * без изменений.
     */
    fun compose(configuration: ContourConfiguration): DirectList {
        val own = configuration.direct.ownSets.filter { it.enabled }
        val catalog = configuration.activeCatalogSets
        val entries = own.flatMap { it.entries } + catalog.flatMap { it.entries }
        // With no set entries, directList comes back untouched: unparsable addresses stay and
        // nothing is collapsed.
        if (entries.isEmpty()) return configuration.directList

        // LAN-подсети и домены профилей в итоговый список не дублируются.
        val profileNetworks = configuration.profiles.flatMap { it.networks }
        val profileDomains = configuration.profiles.flatMapTo(HashSet()) { it.domainNames }

        // On this path, addresses that fail to parse are dropped, and the LinkedHashSet keeps
        // first-seen order.
        val addresses = configuration.directList.addresses
            .mapNotNullTo(LinkedHashSet()) { IPv4Network.parse(it.trim()) }
        val domains = configuration.directList.domains.toMutableList()

        // Собственные записи идут раньше записей каталога.
        //
        // Домены дедуплицируются по разобранному DomainName.
        val domainSet = domains.mapNotNullTo(HashSet()) { DomainName.parseUserInput(it) }
        for (entry in entries) {
            val value = entry.value.trim()
            val network = IPv4Network.parse(value)
            if (network != null) {
                // Подсети, пересекающиеся с сетями профилей, отбрасываются.
                if (usable(network) && profileNetworks.none { it.overlaps(network) }) {
                    addresses.add(network)
                }
            } else {
                // A value that is neither a network nor a domain is skipped without error.
                val domain = DomainName.parseUserInput(value) ?: continue
                if (domain in profileDomains) continue // домен профиля пропускается
                // Existing directList domains are kept as they are; only set entries are checked
                // against profile domains.
                if (domainSet.add(domain)) domains.add(domain.value)
            }
        }

        // Подсеть, лежащая внутри другой подсети списка, ничего не добавляет.
        val collapsed = addresses.filterNot { outer ->
            addresses.any { it != outer && outer.isInside(it) }
        }
        return DirectList(addresses = collapsed.map { it.toString() }, domains = domains)
    }

    // Отбрасывает сети шире /8, а также loopback, multicast, нулевой,
    // широковещательный и link-local адреса.
    fun usable(network: IPv4Network): Boolean {
        val address = network.address
        return network.prefixLength >= DirectEntryCheck.MINIMUM_PREFIX_LENGTH &&
            !address.isLoopback &&
            !address.isMulticast &&
            !address.isUnspecified &&
            !address.isBroadcast &&
            !address.isLinkLocal
    }
}
