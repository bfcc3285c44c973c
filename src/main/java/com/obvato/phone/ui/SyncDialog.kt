package com.obvato.phone.ui

/** Диалоги синхронизации: показ кода, ввод кода, подтверждение удаления. */
private sealed interface SyncDialog {
    /**
     * Only ShowCode carries data; the other two are field-less singletons.
     */
    data class ShowCode(val code: String) : SyncDialog

    data object EnterCode : SyncDialog

    data object ConfirmDelete : SyncDialog
}
