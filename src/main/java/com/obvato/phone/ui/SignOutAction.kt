/*
 * Marks signingOut true for the whole suspending model.signOut call.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel

/**
 * Выход из аккаунта; на время операции выставляет signingOut.
 */
class SignOutAction(
    private val model: AppModel,
    private val signingOut: MutableState<Boolean>,
) {
    suspend fun perform() {
        signingOut.value = true
        try {
            model.signOut()
        } finally {
            // Runs even if signOut throws or is cancelled, so the flag never stays set.
            signingOut.value = false
        }
    }
}
