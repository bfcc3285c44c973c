/*
 * Names ten profile fields, from name and host through DNS server.
 */
package com.obvato.phone.core

enum class ProfileField {
    NAME,
    HOST,
    PORT,
    USERNAME,
    PASSWORD,
    REALM,
    TRUSTED_CERTIFICATES,
    ADDRESSES,
    DOMAINS,
    DNS_SERVER,
}
