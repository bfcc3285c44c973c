package com.obvato.phone.core

/** Which input a validation message is about. */
enum class FormField {
    NAME,
    COUNTRY_CODE,
    ENDPOINT_HOST,
    ENDPOINT_PORT,
    SERVER_PUBLIC_KEY,
    PRIVATE_KEY,
    PRESHARED_KEY,
    TUNNEL_ADDRESS,
    EXIT_DNS,
    /**
     * MTU and KEEPALIVE appear on no step, so saving errors for them end up in failure.
     */
    MTU,
    KEEPALIVE,
}
