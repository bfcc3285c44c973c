package com.obvato.phone.data

import com.obvato.phone.core.ExitSecrets

/** Stores one exit's secrets under the exit's id. */
interface SecretsVault {
    fun write(id: String, secrets: ExitSecrets)
    /**
     * A null result means there are no secrets for this id.
     */
    fun read(id: String): ExitSecrets?

    fun delete(id: String)
}
