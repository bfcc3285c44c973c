/*
 * Wraps the twelve arguments of addDirectEntries in one object, so the entry list of a direct
 * set can be handed on as a plain LazyListScope function. The MutableState holders are stored as
 * the holders themselves, not as their current values. The lists are fixed when the object is
 * built.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.obvato.phone.AppModel
import com.obvato.phone.core.CatalogSet
import com.obvato.phone.core.DirectEntry
import com.obvato.phone.core.OwnDirectSet

/** Fills the entry list of a direct set. */
class DirectEntriesListContent(
    private val group: EntryGroup?,
    private val own: OwnDirectSet?,
    private val catalog: CatalogSet?,
    private val nameText: MutableState<String>,
    private val model: AppModel,
    private val problem: MutableState<String?>,
    private val editable: Boolean,
    private val entries: List<DirectEntry>,
    private val source: EntriesSource,
    private val selected: MutableState<DirectEntry?>,
    private val confirmDelete: MutableState<Boolean>,
    private val stack: MutableList<Dest>,
) : (LazyListScope) -> Unit {
    /**
     * Forwards every stored value in declaration order, with the receiving scope last. Each call
     * rebuilds the items from the lists captured at construction, so showing new data needs a new
     * instance.
     */
    override fun invoke(listScope: LazyListScope) = addDirectEntries(
        group,
        own,
        catalog,
        nameText,
        model,
        problem,
        editable,
        entries,
        source,
        selected,
        confirmDelete,
        stack,
        listScope,
    )
}
