/*
 * Three plain constants for sync crypto failure kinds, with no attached data.
 */
package com.obvato.phone.core

enum class SyncCryptoError { NOT_SYNC_DATA, UNSUPPORTED_VERSION, CANNOT_OPEN }
