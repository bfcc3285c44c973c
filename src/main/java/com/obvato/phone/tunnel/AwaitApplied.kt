/*
 * Suspends until the applied deferred completes, rethrowing its exception if it failed.
 */
package com.obvato.phone.tunnel

import kotlinx.coroutines.CompletableDeferred

suspend inline fun awaitApplied(applied: CompletableDeferred<Unit>) = applied.await()
