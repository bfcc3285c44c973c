/*
 * Acts as a coroutine exception handler that writes each uncaught background failure to the
 * model's journal as one text line.
 */
package com.obvato.phone

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Необработанный сбой фоновой операции — фиксируется, а не глотается молча. */
class CrashJournalHandler(
    private val model: AppModel,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A null message becomes an empty string after the exception's class name.
        model.journal("сбой в фоне: ${exception.javaClass.simpleName}: ${exception.message ?: ""}")
    }
}
