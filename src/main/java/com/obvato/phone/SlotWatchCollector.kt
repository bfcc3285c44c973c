package com.obvato.phone

import com.obvato.phone.data.GatewaySlotsHttp
import com.obvato.phone.tunnel.TunnelState
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Освобождает слоты id, которые перестали быть активными (кроме как во время
 * сведения), затем передаёт состояние в adoptConnected.
 */
internal class SlotWatchCollector(
    private val model: AppModel,
    private val previous: Ref.ObjectRef<Set<UUID>>,
    private val slots: GatewaySlotsHttp,
) : FlowCollector<TunnelState> {

    override suspend fun emit(value: TunnelState) {
        val activeIds = value.activeIds
        // While converging, ids that disappear are not released. Previous is still overwritten, so
        // later emissions do not release them either.
        if (!model.converging) {
            for (gone in previous.element - activeIds) {
                model.releaseSlot(gone)
            }
        }
        previous.element = activeIds
        // Slots of vanished ids are released before the new state is adopted.
        model.adoptConnected(slots, value)
    }
}
