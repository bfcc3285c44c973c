/*
 * Holds a parsed HTTP reply; bodyText decodes the body as UTF-8 on every access.
 */
package com.obvato.phone.forti

class FortiHttpResponse(
    val status: Int,
    val headers: Map<String, String>,
    val cookies: Map<String, String>,
    val body: ByteArray,
) {
    val bodyText: String get() = String(body, Charsets.UTF_8)
}
