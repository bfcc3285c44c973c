package com.obvato.phone.core

/** A licence server failure reply: its error [code] and message. */
class LicenseFailure(val code: String, message: String) : Exception(message)
