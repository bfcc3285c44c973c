/*
 * A plain exception that carries a ready message string and no kind.
 */
package com.obvato.phone.core

class DirectSetCatalogFailure(message: String) : Exception(message)
