package com.obvato.phone

import com.obvato.phone.core.ContourConfiguration
import com.obvato.phone.core.ExitSecrets
import com.obvato.phone.core.InternalSecrets
import java.util.UUID

/** Граница владения состоянием синка: то, что синку нужно от владельца состояния
 *  (конфигурация, ключи выходов), применение результата и публикация сообщений. */
interface SyncHost {

    /** Текущая конфигурация. */
    fun configuration(): ContourConfiguration

    /** Ключи/endpoint выходов с указанными [ids]. */
    fun secrets(ids: List<UUID>): Map<UUID, ExitSecrets>

    /** Внутренние параметры выходов с указанными [ids]. По умолчанию — [emptyMap]. */
    fun internalSecrets(ids: List<UUID>): Map<UUID, InternalSecrets> = emptyMap()

    /** Применить синхронизированную конфигурацию и ключи, удалив выходы из [removed]. */
    fun apply(
        configuration: ContourConfiguration,
        secrets: Map<UUID, ExitSecrets>,
        removed: List<UUID>,
    )

    /** Применить внутренние параметры; по умолчанию ничего не делает. */
    fun applyInternal(
        secrets: Map<UUID, InternalSecrets>,
        removed: List<UUID>,
    ) { }

    /** Опубликовать сообщение. */
    fun post(message: String)
}
