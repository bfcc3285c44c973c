package com.obvato.phone.core

/** A problem tied to one field of an internal gateway profile. */
data class ProfileIssue(
    val field: ProfileField,
    val message: String,
)
