/*
 * Holds login credentials, with a realm that defaults to null.
 */
package com.obvato.phone.forti

class FortiCredentials(
    val username: String,
    val password: String,
    val realm: String? = null,
)
