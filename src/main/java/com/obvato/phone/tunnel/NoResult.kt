/*
 * Returns null typed as Unit?, for callers that need an empty result.
 */
package com.obvato.phone.tunnel

@Suppress("NOTHING_TO_INLINE")
inline fun noResult(): Unit? = null
