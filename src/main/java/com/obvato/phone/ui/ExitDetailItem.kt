package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obvato.phone.AppModel
import com.obvato.phone.core.tr

import java.util.UUID

/** Edit and delete actions on the exit detail screen. */
private class ExitDetailItem(
    private val model: AppModel,
    private val id: UUID,
    private val stack: MutableList<Dest>,
    private val confirmDeleteDelegate: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Draws the edit and delete rows for one item of the exit detail list. The changed value
     * carries Compose's change bits for the arguments.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the change bits report nothing changed and the composer allows skipping.
        // The output from the last composition is kept.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Every traceEventStart here is paired with a traceEventEnd under the same
            // isTraceInProgress check.
            if (isTraceInProgress()) {
                traceEventStart(
                    -0x320dcf55,
                    changed,
                    -0x1,
                    "com.obvato.phone.ui.ExitDetailScreen.<anonymous>.<anonymous>.<anonymous> (ExitScreens.kt:113)",
                )
            }
            Section(
                null,
                null,
                null,
                rememberComposableLambda(
                    0x215897f2,
                    true,
                    { _: ColumnScope, sectionComposer: Composer, sectionChanged: Int ->
                        if ((sectionChanged and 0x11) == 0x10 && sectionComposer.skipping) {
                            sectionComposer.skipToGroupEnd()
                        } else {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    0x215897f2,
                                    sectionChanged,
                                    -0x1,
                                    "com.obvato.phone.ui.ExitDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ExitScreens.kt:114)",
                                )
                            }
                            val editLabel = tr("Изменить")
                            val editIcon = Icons.Filled.Edit
                            // The replace group gives the remembered click handler a fixed slot.
                            // Every rememberedValue and updateRememberedValue call must stay
                            // between this start and the endReplaceGroup below.
                            sectionComposer.startReplaceGroup(979128330)
                            // Uses or, not ||, so all three changedInstance calls run on every
                            // composition. Each call uses a slot, and a short-circuit would shift
                            // the slots that follow.
                            val editChanged =
                                sectionComposer.changedInstance(model) or
                                    sectionComposer.changedInstance(id) or
                                    sectionComposer.changedInstance(stack)
                            var editRemembered = sectionComposer.rememberedValue()
                            // Rebuilds the handler on first composition (Empty) or when model, id
                            // or stack is a different instance, so it never captures an old list
                            // or id.
                            if (editChanged || editRemembered == Composer.Companion.Empty) {
                                // Opens the editor for this exit's draft, if there is one.
                                val editAction: () -> Unit = {
                                    model.draftFor(id)?.let { stack.add(Dest.Editor(it)) }
                                }
                                sectionComposer.updateRememberedValue(editAction)
                                editRemembered = editAction
                            }
                            val editClick = editRemembered as () -> Unit
                            sectionComposer.endReplaceGroup()
                            ActionRow(editLabel, editIcon, 0L, false, editClick, sectionComposer, 0, 12)
                            RowDivider(sectionComposer, 0)
                            val deleteLabel = tr("Удалить выход")
                            val deleteIcon = Icons.Filled.Delete
                            val deleteTint = Brand.error
                            sectionComposer.startReplaceGroup(979133704)
                            var deleteRemembered = sectionComposer.rememberedValue()
                            // Nothing is compared here, so the handler is built only on first
                            // composition and reused afterwards, even if a different
                            // confirmDeleteDelegate arrives later.
                            if (deleteRemembered == Composer.Companion.Empty) {
                                // Asks for confirmation before deleting.
                                val deleteAction: () -> Unit = { confirmDeleteDelegate.value = true }
                                sectionComposer.updateRememberedValue(deleteAction)
                                deleteRemembered = deleteAction
                            }
                            val deleteClick = deleteRemembered as () -> Unit
                            sectionComposer.endReplaceGroup()
                            // Only this row passes Brand.error as its tint; the edit row passes
                            // 0L.
                            ActionRow(deleteLabel, deleteIcon, deleteTint, false, deleteClick, sectionComposer, 0x6000, 8)
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        }
                    },
                    composer,
                    0x36,
                ),
                composer,
                3072,
                7,
            )
            // Closes the trace opened at the start of this item.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
