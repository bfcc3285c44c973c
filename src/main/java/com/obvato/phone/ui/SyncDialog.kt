package com.obvato.phone.ui

/** Диалоги синхронизации: показ кода, ввод кода, подтверждение удаления. */
sealed interface SyncDialog {
    /**
     * Only ShowCode carries data; the other two are field-less singletons.
     */
    data class ShowCode(val code: String) : SyncDialog

    /** Ввод кода с другого устройства. */
    data object EnterCode : SyncDialog

    /** Подтверждение безвозвратного удаления из облака. */
    data object ConfirmDelete : SyncDialog
}
