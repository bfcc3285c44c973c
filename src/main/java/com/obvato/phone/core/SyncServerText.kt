/*
 * Supplies the user-facing sync messages, each passed through tr. The properties use custom
 * getters, so every read calls tr again instead of keeping one stored string.
 */
package com.obvato.phone.core

/** User-facing messages for the sync server path. */
object SyncServerText {

    /**
     * Used as the message of SyncServerException.Conflict and read when that exception is built.
     */
    val conflict: String
        get() = tr("Данные на сайте изменились во время записи, сверка будет повторена")

    val tooLarge: String
        get() = tr("Данные синхронизации больше допустимого размера на сайте (1 МиБ)")

    val rateLimited: String
        get() = tr("Слишком много запросов к сайту, синхронизация подождёт")

    val noKey: String
        get() = tr("На этом устройстве нет ключа синхронизации")

    val wrongCode: String
        get() = tr("Код восстановления не подходит к данным на сайте")

    val unsupportedVersion: String
        get() = tr("Данные на сайте записаны более новым Контуром: обновите приложение")

    /** Message describing why a typed recovery code was not accepted. */
    fun recoveryCodeProblem(error: SyncRecoveryCodeError): String {
        // The when lists all three SyncRecoveryCodeError cases and has no else branch, so a new
        // error value must get its own message here before this compiles.
        return when (error) {
            SyncRecoveryCodeError.WRONG_LENGTH ->
                tr("В коде восстановления должно быть 56 знаков (цифры и латинские буквы)")
            SyncRecoveryCodeError.BAD_CHARACTER ->
                tr("В коде восстановления есть лишний знак: используются цифры и латинские буквы без I, L, O, U")
            SyncRecoveryCodeError.CHECKSUM ->
                tr("В коде восстановления опечатка: проверьте знаки")
        }
    }
    val notSignedIn: String
        get() = tr("Синхронизация хранится в аккаунте Контура: войдите в аккаунт на вкладке «Лицензия»")
}
