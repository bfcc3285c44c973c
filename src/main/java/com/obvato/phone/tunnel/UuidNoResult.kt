/*
 * Returns null for any request id; the UUID argument is unused.
 */
package com.obvato.phone.tunnel

import java.util.UUID

@Suppress("NOTHING_TO_INLINE")
inline fun uuidNoResult(request: UUID): Unit? = null
