package com.obvato.phone.data

import java.io.IOException

/** The secrets vault cannot be used. */
class VaultUnavailableException(message: String, cause: Throwable? = null) :
    IOException(message, cause)
