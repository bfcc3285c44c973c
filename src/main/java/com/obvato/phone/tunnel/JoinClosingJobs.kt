package com.obvato.phone.tunnel

import java.util.ArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

/** Ждёт завершения всех закрывающих задач из [closing]. */
internal class JoinClosingJobs(
    private val closing: ArrayList<Job>,
) {
    suspend operator fun invoke() {
        // Suspends until every listed job completes; an empty list returns at once.
        closing.joinAll()
    }
}
