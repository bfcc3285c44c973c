package com.obvato.phone.core

/** Messages of the issues scoped to the given fields, in list order. */
internal fun List<ProfileIssue>.messages(vararg fields: ProfileField): List<String> = filter { it.field in fields }.map { it.message }
