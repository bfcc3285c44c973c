/*
 * Wraps the editor's state holders in a zero-argument function object, so the editor can hand over
 * one callback as its save action.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.MutableState
import com.obvato.phone.AppModel
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileIssue

// Сохранение подключения из редактора.
internal class InternalEditorSave(
    private val model: AppModel,
    private val back: () -> Unit,
    private val failure: MutableState<String?>,
    private val profile: MutableState<InternalProfile>,
    private val addresses: MutableState<String>,
    private val domains: MutableState<String>,
    private val certificates: MutableState<String>,
    private val password: MutableState<String>,
    private val synced: MutableState<Boolean>,
    private val issues: MutableState<List<ProfileIssue>>
) : () -> Unit {
    override fun invoke() {
        // Passes the holders themselves rather than their values, so save sees the field contents
        // as they are at the moment of the click.
        save(model, back, failure, profile, addresses, domains, certificates, password, synced, issues)
    }
}
