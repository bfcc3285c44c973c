/*
 * Returns the messages of issues whose field is among those given, keeping list order.
 */
package com.obvato.phone.core

fun List<ValidationIssue>.messages(vararg fields: FormField): List<String> = filter { it.field in fields }.map { it.message }
