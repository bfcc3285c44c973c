/*
 * Holds a DNS name that passed validation, so every instance wraps a lower-cased string. parse
 * validates directly, while parseUserInput first runs clean and then validates. Equality, hashing,
 * ordering and toString all use that string, and covers matches the name itself or any name ending
 * in a dot plus it, so example.com covers a.example.com but not badexample.com.
 */
package com.obvato.phone.core

/** A validated, lower-cased domain name. */
class DomainName private constructor(val value: String) : Comparable<DomainName> {

    /** True when [other] is a subdomain of (or equal to) this domain. */
    fun covers(other: DomainName): Boolean =
        other.value == value || other.value.endsWith(".$value")

    override fun compareTo(other: DomainName): Int = value.compareTo(other.value)

    override fun equals(other: Any?): Boolean = other is DomainName && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        /** Parses an already-clean DNS name; null if it isn't one. */
        fun parse(string: String): DomainName? =
            string.lowercase().takeIf(::isValid)?.let(::DomainName)

        /**
         * Parses free-form user input (pasted URL, wildcard, stray punctuation) into a
         * DomainName. Null only when nothing domain-shaped remains.
         */
        fun parseUserInput(input: String): DomainName? = clean(input)?.let(::parse)

        internal fun clean(input: String): String? {
            var host = input.trim().lowercase()
            host.indexOf("://").takeIf { it >= 0 }?.let { host = host.substring(it + 3) }
            host.indexOfFirst { it == '/' || it == '?' || it == '#' }
                .takeIf { it >= 0 }?.let { host = host.substring(0, it) }
            host.lastIndexOf('@').takeIf { it >= 0 }?.let { host = host.substring(it + 1) }
            // Drops the part after the last colon only when it is all digits, and empty counts, so
            // a trailing colon also goes.
            host.lastIndexOf(':').takeIf { it >= 0 }?.let { colon ->
                if (host.substring(colon + 1).all { it.isDigit() }) host = host.substring(0, colon)
            }
            while (host.startsWith("*.") || host.startsWith(".")) {
                host = host.removePrefix("*.").removePrefix(".")
            }
            return host.trimEnd(*charArrayOf()).takeIf(String::isNotEmpty)
        }

        /**
         * Rejects a name over 253 bytes, a label outside 1..63 characters or with a hyphen at
         * either end, characters other than a-z, 0-9, hyphen and underscore, anything
         * IPv4Address.parse returns non-null for, and an all-digit last label.
         */
        internal fun isValid(name: String): Boolean {
            if (name.isEmpty() || name.toByteArray().size > 253) return false
            val labels = name.split(*charArrayOf())
            for (label in labels) {
                if (label.length !in 1..63) return false
                if (label.first() == '-' || label.last() == '-') return false
                if (!label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) return false
            }
            if (IPv4Address.parse(name) != null) return false
            return labels.last().any { it !in '0'..'9' }
        }
    }
}
