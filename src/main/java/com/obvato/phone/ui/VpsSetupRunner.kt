package com.obvato.phone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.obvato.phone.AppModel
import com.obvato.phone.core.SshCancellation
import com.obvato.phone.core.SshFailure
import com.obvato.phone.core.SshRunResult
import com.obvato.phone.core.SshScriptRunner
import com.obvato.phone.core.VpsScript
import com.obvato.phone.core.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Прогоняет скрипт установки на сервере по SSH и держит наблюдаемое
 * состояние прогона. Одновременно допускается только один SSH-прогон
 * ([AppModel.claimSsh]).
 */
class VpsSetupRunner(private val model: AppModel) {
    /** SSH-пользователь, по умолчанию root. */
    var user by mutableStateOf("root")

    /** Порт sshd на сервере, 22 по умолчанию. */
    var sshPort by mutableStateOf(22)

    /** Пароль стирается по окончании прогона. */
    var password by mutableStateOf("")

    /** Предлагать ли в итоге сохранить выход, а не нажать «Далее». */
    var offersSave = true

    var running by mutableStateOf(false); private set

    /** Вывод скрипта: копится по ходу прогона, в конце заменяется полным выводом. */
    var progress by mutableStateOf(""); private set

    /** Время запуска прогона, мс; null — прогона ещё не было. */
    var startedAt by mutableStateOf<Long?>(null); private set

    /** null — ещё не пробовали; true/false — последний прогон. */
    var succeeded by mutableStateOf<Boolean?>(null); private set
    /**
     * Set only when the script's output was applied; every failure path leaves it null.
     */
    var assignedAddress by mutableStateOf<String?>(null); private set
    var result by mutableStateOf<String?>(null); private set
    var resultIsError by mutableStateOf(false); private set

    /**
     * Сервер показал ключ, не совпавший с запомненным. Снимается
     * [forgetHostKey] или новым прогоном.
     */
    var hostKeyMismatch by mutableStateOf(false); private set

    /** Отпечаток, запомненный в этом прогоне; о нём сообщается в итоге. */
    private var rememberedKey: String? = null

    private var cancellation: SshCancellation? = null

    /** Показывает ошибку, не запуская прогон. */
    fun refuse(message: String) {
        result = message
        resultIsError = true
    }

    fun cancel() { cancellation?.cancel() }

    /** Новая гидрация — старая история уходит. */
    fun reset() {
        // Leaves progress, startedAt and hostKeyMismatch as they are.
        succeeded = null
        result = null
        assignedAddress = null
    }

    fun forgetHostKey(host: String) {
        model.sshHostKeys.forget(host, sshPort)
        hostKeyMismatch = false
        succeeded = null
        result = tr("Ключ сервера забыт. Нажмите «Выполнить на сервере» ещё раз: " +
            "новый ключ запомнится.")
        resultIsError = false
    }

    /**
     * [host] — что ввёл админ в поле; ключ доверия лежит на `host:port`.
     */
    fun start(
        host: String,
        script: String,
        apply: (VpsScript.Result, Boolean) -> VpsScript.Changes,
        onSucceeded: () -> Unit,
    ) {
        // A second start during a run is ignored silently, with no message.
        if (running) return
        SshScriptRunner.validate(host, user)?.let {
            result = it
            resultIsError = true
            return
        }
        // Checked after validation, so bad input never takes the shared SSH slot; every successful
        // claim is released in the finally below.
        if (!model.claimSsh()) {
            refuse(tr("Скрипт уже выполняется на сервере: дождитесь, пока он закончится."))
            return
        }
        // Inputs are copied before launching, so edits to the fields during the run don't reach
        // it; the pin is looked up by the trimmed host and this port.
        val target = host.trim()
        val targetPort = sshPort
        val account = user.trim()
        val secret = password
        val pinned = model.sshHostKeys.pinned(target, targetPort)
        // Kept so cancel() can reach this run; before the first start, or after finish clears it,
        // cancel() does nothing.
        val cancelHandle = SshCancellation().also { cancellation = it }
        running = true
        progress = ""
        result = null
        succeeded = null
        assignedAddress = null
        startedAt = System.currentTimeMillis()
        // Сбрасывается каждым новым прогоном.
        hostKeyMismatch = false
        model.scope.launch {
            try {
                val out = withContext(Dispatchers.IO) {
                    SshScriptRunner.run(target, account, secret,
                        script, port = targetPort, pinnedHostKey = pinned,
                        timeoutMs = 900_000L,
                        cancellation = cancelHandle,
                        onOutput = { progress += it },
                    )
                }
                // Runs inside the try, so the slot is released and `running` cleared by the
                // finally block even if finish or apply throws.
                finish(out, target, targetPort, pinned, apply, onSucceeded)
            } finally {
                running = false
                model.releaseSsh()
            }
        }
    }

    private fun finish(
        out: SshRunResult, target: String, targetPort: Int,
        pinned: String?, apply: (VpsScript.Result, Boolean) -> VpsScript.Changes, onSucceeded: () -> Unit,
    ) {
        running = false
        cancellation = null
        // Прогон окончен — из памяти вон пароль и прежний запомненный ключ.
        // Не из [start]: тот выходит раньше, чем прогон завершится.
        password = ""
        rememberedKey = null
        // TOFU: ключ закрепляется только при первом входе без ошибок;
        // об этом сообщается в итоге.
        if (pinned == null && out.failure == null) {
            out.hostKeyFingerprint?.let {
                model.sshHostKeys.remember(it, target, targetPort)
                rememberedKey = it
            }
        }
        // Полный вывод заменяет накопленный по ходу.
        progress = out.output

        when (val fail = out.failure) {
            SshFailure.Authentication ->
                fail(tr("Сервер не принял пароль. Проверьте пользователя и пароль; " +
                    "вход по паролю на сервере должен быть разрешён."))
            is SshFailure.HostKeyChanged -> {
                //: %s — прежний и новый отпечатки
                hostKeyMismatch = true
                fail(tr("Ключ сервера изменился (был %s, теперь %s). Пароль не " +
                    "отправлялся. Если сервер переустанавливали, согласитесь " +
                    "на новый ключ.", fail.expected, fail.received))
            }
            is SshFailure.Connect ->
                //: %s — хост, порт и причина
                fail(tr("Не удалось подключиться к %s:%s: %s",
                    target, targetPort, fail.reason))
            // The 15 minutes here match timeoutMs = 900_000 in start.
            SshFailure.Timeout ->
                fail(tr("Сервер не закончил установку за 15 минут. Скрипт мог " +
                    "выполниться частично: запустите его ещё раз, он безопасен " +
                    "для повторов."))
            SshFailure.Cancelled ->
                fail(tr("Отменено. Скрипт мог выполниться частично: запустите " +
                    "его ещё раз, он безопасен для повторов."))
            is SshFailure.Channel -> //: %s — причина
                fail(tr("Соединение оборвалось: %s", fail.reason))
            null -> applyOutput(out, apply, onSucceeded)
        }
    }

    /**
     * Any failure also marks the run as unsuccessful, not just the message.
     */
    private fun fail(message: String) { result = message; resultIsError = true; succeeded = false }

    private fun applyOutput(out: SshRunResult, apply: (VpsScript.Result, Boolean) -> VpsScript.Changes, onSucceeded: () -> Unit) {
        val parsed = VpsScript.parse(out.output)
        // A missing exit status counts as -1, so such a run is never reported as a success.
        val exit = out.exitStatus ?: -1
        // Нет ни адреса, ни ключа сервера: применять нечего.
        if (parsed.tunnelAddress == null && parsed.serverPublicKey == null) {
            // Appends up to the last three non-blank output lines on their own lines; with no such
            // lines nothing is added after the sentence.
            fail(tr("Скрипт завершился с кодом %s и не напечатал адрес в туннеле.", exit) +
                out.output.lines().filter { it.isNotBlank() }.takeLast(3)
                    .joinToString("\n").let { if (it.isEmpty()) "" else "\n$it" })
            return
        }
        // The flag is true only when the script exited 0 and printed a tunnel address; a server
        // key alone still gets applied.
        val changes = apply(parsed, exit == 0 && parsed.tunnelAddress != null)
        val bits = mutableListOf<String>()
        parsed.tunnelAddress?.let {
            bits += if (changes.addressChanged) tr("Адрес в туннеле: %s.", it)
                    else tr("Адрес в туннеле тот же: %s.", it)
        }
        if (changes.serverKeyChanged) bits += tr("Ключ сервера подставлен.")
        if (changes.portAdopted) parsed.port?.let {
            bits += tr("Сервер уже работал на порту %s: он подставлен.", it)
        }
        if (changes.maskAdopted) parsed.mask?.let {
            bits += if (it) tr("Сервер уже работал с маскировкой: она включена.")
                else tr("Сервер уже работал без маскировки: она выключена.")
        }
        if (exit != 0) bits += tr("Скрипт закончился с ошибкой (код %s): см. подробности ниже.", exit)
        // Ключ, закреплённый в этом прогоне, называется вслух (см. [finish]).
        rememberedKey?.let { bits += tr("Ключ SSH сервера запомнен: %s.", it) }
        assignedAddress = parsed.tunnelAddress
        bits += if (offersSave) tr("Осталось сохранить выход.")
                else tr("Нажмите «Далее».")
        result = bits.joinToString(" ")
        // Output from a non-zero exit is still applied, but the result shows as an error and
        // onSucceeded is not called.
        resultIsError = exit != 0
        succeeded = exit == 0
        if (exit == 0) onSucceeded()
    }
}
