/*
 * An exception whose message is the name of its Kind.
 */
package com.obvato.phone.forti

class FortiConfigXmlException(val kind: Kind) : Exception(kind.name) {
    enum class Kind { MALFORMED, NO_ASSIGNED_ADDRESS }
}
