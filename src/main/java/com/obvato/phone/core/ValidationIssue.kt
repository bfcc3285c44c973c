package com.obvato.phone.core

/** A problem tied to a concrete form field. */
data class ValidationIssue(
    val field: FormField,
    val message: String,
)
