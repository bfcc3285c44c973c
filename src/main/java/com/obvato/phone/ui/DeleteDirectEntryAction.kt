/*
 * Turns a click on one entry into a no-argument function. The function calls deleteDirectEntry
 * with the entry, its full list, the own set, the model, and the shared problem and selection
 * holders.
 */
package com.obvato.phone.ui

import androidx.compose.runtime.MutableState

import com.obvato.phone.AppModel
import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.OwnDirectSet

/** Action started from a single entry of a direct set. */
class DeleteDirectEntryAction(
    private val entries: List<DirectEntry>,
    private val entry: DirectEntry,
    private val own: OwnDirectSet,
    private val model: AppModel,
    private val problem: MutableState<String?>,
    private val selected: MutableState<DirectEntry?>,
) : () -> Unit {
    /**
     * Every call passes the same captured values, so repeated clicks make the identical call.
     */
    override fun invoke() = deleteDirectEntry(
        entries,
        entry,
        own,
        model,
        problem,
        selected,
    )
}
