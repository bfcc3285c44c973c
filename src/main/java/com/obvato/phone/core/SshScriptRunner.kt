/*
 * Runs a shell script on a remote host over SSH with password login, streams its output and
 * returns an SshRunResult. validate screens the host and user strings, and run then builds a JSch
 * session whose host-key repository is a Pinning instance. Pinning records the fingerprint the
 * server presents and flags a mismatch with the pinned one. Stdout and stderr both feed one
 * Collector, which decodes UTF-8 in pieces and forwards each decoded chunk to the callback. Every
 * exit from run after the session is created goes through result, where a key mismatch overrides
 * any other failure and a failure drops the exit code.
 */
package com.obvato.phone.core

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.UserInfo

import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64

/**
 * SSH-транспорт на jsch без внешнего ssh: скрипт уходит потоком через stdin
 * `bash -s`, поэтому не попадает в argv. StrictHostKeyChecking=yes вместе с
 * закреплённым отпечатком не даёт подменить ключ VPS.
 */
object SshScriptRunner {
    /** Проверяет ввод до подключения; возвращает текст ошибки или null. */
    fun validate(host: String, user: String): String? {
        // Trimmed values are checked, as run also trims; the cases are tried in order, so an empty
        // host is reported before an empty user.
        val hostValue = host.trim()
        val userValue = user.trim()
        return when {
            hostValue.isEmpty() -> tr("Укажите адрес VPS")
            userValue.isEmpty() -> tr("Укажите пользователя SSH, обычно root")
            // A dash is allowed by both character sets below, so a leading dash needs its own
            // check here.
            hostValue.startsWith("-") || userValue.startsWith("-") ->
                tr("Адрес и пользователь не могут начинаться с «-»")
            hostValue.length > 253 || !hostValue.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '-' } ->
                tr("Адрес VPS — имя или IPv4, без пробелов")
            userValue.length > 32 || !userValue.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' } ->
                tr("Имя пользователя SSH содержит недопустимый символ")
            else -> null
        }
    }

    /** Отпечаток ключа: SHA256 в base64 без паддинга. */
    fun fingerprint(keyBlob: ByteArray): String {
        // SHA-256 gives 32 bytes, which is 44 base64 characters with one '=' pad and 43 without,
        // so the result is "SHA256:" plus 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(keyBlob)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }

    /** Исполняет [script] на хосте и отдаёт stdout+stderr по мере прихода.
     *  [pinnedHostKey] — "SHA256:..." доверенного ключа; null означает, что ключ
     *  ещё не закреплён, и принимается любой, а его отпечаток возвращается в результате.
     *  [timeoutMs] — общий бюджет выполнения скрипта, [connectTimeoutMs] — таймаут
     *  подключения сессии и канала. */
    fun run(
        host: String,
        user: String,
        password: String,
        script: String,
        port: Int = 22,
        pinnedHostKey: String? = null,
        connectTimeoutMs: Int = 20_000,
        timeoutMs: Long = 600_000L,
        cancellation: SshCancellation? = null,
        onOutput: ((String) -> Unit)? = null,
    ): SshRunResult {
        // A new Pinning and Collector are made on each call, so no key or output state carries
        // over between runs.
        val repository = Pinning(pinnedHostKey)
        val collector = Collector(onOutput)
        val jsch = JSch()
        jsch.hostKeyRepository = repository
        val session = jsch.getSession(user.trim(), host.trim(), port)
        try {
            session.setPassword(password)
            // Strict checking makes connect fail whenever Pinning.check returns CHANGED; with no
            // pin, check returns OK, so the first key is accepted.
            session.setConfig("StrictHostKeyChecking", "yes")
            // Сначала password, keyboard-interactive — запасной вариант.
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            // UserInfo отдаёт тот же пароль по запросу.
            session.userInfo = PasswordInfo(password)

            try {
                session.connect(connectTimeoutMs)
            } catch (error: JSchException) {
                // Any connect error, including a rejected host key, is classified in
                // connectFailure.
                return connectFailure(error, repository, collector)
            }

            if (cancellation?.isCancelled == true) {
                return result(SshFailure.Cancelled, collector, repository, null)
            }
            val channel = try {
                session.openChannel("exec") as ChannelExec
            } catch (error: JSchException) {
                return result(SshFailure.Channel(error.message ?: error.javaClass.simpleName), collector, repository, null)
            }
            // Скрипт читается bash из stdin.
            channel.setCommand("bash -s")
            // The whole script is encoded up front, and the stream ends after its last byte, so
            // bash sees end of input once the script has been read.
            channel.inputStream = ByteArrayInputStream(script.toByteArray(Charsets.UTF_8))
            // The true flag keeps JSch from closing the collector when the channel closes; stderr
            // shares the same collector, so both streams interleave in arrival order.
            channel.setOutputStream(collector, true)
            channel.setExtOutputStream(collector, true)
            try {
                channel.connect(connectTimeoutMs)
            } catch (error: JSchException) {
                return result(SshFailure.Channel(error.message ?: error.javaClass.simpleName), collector, repository, null)
            }

            // The deadline starts after the channel connects, so connect time does not count
            // against timeoutMs.
            val deadline = System.currentTimeMillis() + timeoutMs
            // Polling every 50 ms means cancellation or the deadline is noticed within about one
            // sleep interval.
            while (!channel.isClosed) {
                if (cancellation?.isCancelled == true) {
                    channel.disconnect()
                    return result(SshFailure.Cancelled, collector, repository, null)
                }
                if (System.currentTimeMillis() > deadline) {
                    channel.disconnect()
                    return result(SshFailure.Timeout, collector, repository, null)
                }
                Thread.sleep(50)
            }
            // exitStatus stays -1 until the server reports one, and that value becomes null here.
            val exitCode = channel.exitStatus.takeIf { it >= 0 }
            channel.disconnect()
            // Отрицательный статус: канал закрылся без exit-status.
            val failure = if (exitCode == null) SshFailure.Channel(tr("Соединение оборвалось")) else null
            return result(failure, collector, repository, exitCode)
        } finally {
            // Runs after every return value above has been built, so the collected text is already
            // captured.
            session.disconnect()
        }
    }

    /** Несовпадение ключа важнее причины обрыва; при любой ошибке статус не отдаётся. */
    private fun result(
        failure: SshFailure?,
        collector: Collector,
        repository: Pinning,
        exitCode: Int?,
    ): SshRunResult {
        // With pinned "SHA256:A" and presented "SHA256:B", the result is HostKeyChanged(A, B) even
        // if failure was Connect or Timeout.
        val effective = repository.mismatch?.let { (expected, actual) ->
            SshFailure.HostKeyChanged(expected, actual)
        } ?: failure
        return SshRunResult(
            exitCode.takeIf { effective == null },
            effective,
            collector.text,
            repository.received,
        )
    }

    private fun connectFailure(error: JSchException, repository: Pinning, collector: Collector): SshRunResult {
        // Falls back to the class name when the exception has no message.
        val message = error.message ?: error.javaClass.simpleName
        val failure = when {
            // Причину задаст несовпадение ключа в result().
            repository.mismatch != null -> null
            // Отказ или отмена авторизации — пароль не принят.
            message.contains("Auth fail", ignoreCase = true) ||
                message.contains("Auth cancel", ignoreCase = true) -> SshFailure.Authentication
            else -> SshFailure.Connect(message)
        }
        return result(failure, collector, repository, null)
    }

    /** Отдаёт вывод по мере прихода; неполные UTF-8 последовательности ждут следующего куска. */
    private class Collector(private val onOutput: ((String) -> Unit)?) : OutputStream() {
        /**
         * REPLACE turns invalid bytes into U+FFFD instead of throwing.
         */
        private val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        private var pending = byteArrayOf()
        private val whole = StringBuilder()

        @Synchronized
        override fun write(value: Int) {
            // A single byte takes the same path, so a lone lead byte simply waits in pending.
            write(byteArrayOf(value.toByte()), 0, 1)
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            val decoded = synchronized(this) {
                // Leftover bytes are prepended: "é" is C3 A9, and if those bytes arrive in
                // separate writes, the first write decodes nothing and keeps C3, and the second
                // decodes "é".
                val input = ByteBuffer.wrap(pending + buffer.copyOfRange(offset, offset + length))
                // UTF-8 never yields more chars than bytes (4 bytes give at most 2 chars), so this
                // capacity is enough.
                val output = CharBuffer.allocate(input.remaining() + 1)
                // Reset is needed because each call re-feeds pending bytes from the start instead
                // of relying on decoder state.
                decoder.reset()
                // With endOfInput false, an incomplete trailing sequence stays in input rather
                // than being replaced.
                decoder.decode(input, output, false)
                (output as Buffer).flip()
                val text = output.toString()
                pending = ByteArray(input.remaining()).also(input::get)
                whole.append(text)
                text
            }
            // The callback runs outside the lock, and empty chunks are not forwarded.
            if (decoded.isNotEmpty()) onOutput?.invoke(decoded)
        }

        val text: String
            /**
             * Incomplete trailing bytes are decoded here, usually to U+FFFD, but pending itself is
             * left unchanged.
             */
            @Synchronized get() = whole.toString() + String(pending, Charsets.UTF_8)
    }

    private class PasswordInfo(private val secret: String) : UserInfo {
        override fun getPassword(): String = secret
        override fun getPassphrase(): String? = null
        override fun promptPassphrase(message: String?): Boolean = false
        /**
         * Returning true makes JSch ask getPassword for the same secret.
         */
        override fun promptPassword(message: String?): Boolean = true
        /**
         * Any yes/no prompt is declined.
         */
        override fun promptYesNo(message: String?): Boolean = false
        override fun showMessage(message: String?) = Unit
    }

    /** Ключи не хранит: check() запоминает предъявленный отпечаток и сверяет его
     *  с закреплённым; без закреплённого принимает любой. */
    private class Pinning(private val pinned: String?) : HostKeyRepository {
        var received: String? = null
            private set
        var mismatch: Pair<String, String>? = null
            private set

        /**
         * No keys are stored, so only check decides whether a host key is trusted.
         */
        override fun getHostKey(): Array<HostKey?> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey?> = emptyArray()
        override fun getKnownHostsRepositoryID(): String = "contour"
        override fun add(hostkey: HostKey?, ui: UserInfo?) = Unit
        override fun remove(host: String?, type: String?) = Unit
        override fun remove(host: String?, type: String?, key: ByteArray?) = Unit

        /**
         * Every presented key overwrites received, and once mismatch is set it stays set.
         */
        override fun check(host: String?, key: ByteArray): Int {
            val fingerprint = fingerprint(key)
            received = fingerprint
            return if (pinned == null || pinned == fingerprint) HostKeyRepository.OK else {
                mismatch = pinned to fingerprint
                HostKeyRepository.CHANGED
            }
        }
    }
}
