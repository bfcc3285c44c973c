package com.obvato.phone.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.obvato.phone.core.tr
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** The name the Android keystore goes by in java.security. */
const val ANDROID_KEYSTORE = "AndroidKeyStore"

/**
 * An AES-GCM key that never leaves the Android keystore, made under [alias] on first use.
 * Sealed bytes are the 12-byte IV followed by the ciphertext and its tag.
 */
internal class KeystoreKey(private val alias: String) {

    /** Throws [VaultUnavailableException] when the keystore can't be opened or make the key. */
    private fun key(): SecretKey = try {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        store.getKey(alias, null) as SecretKey?
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).run {
                init(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build(),
                )
                generateKey()
            }
    } catch (e: Exception) {
        throw VaultUnavailableException(tr("Хранилище ключей Android недоступно: %s", e.message ?: e.javaClass.simpleName), e)
    }

    fun seal(plain: ByteArray): ByteArray {
        // The keystore picks a fresh IV for every encryption.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        return cipher.iv + cipher.doFinal(plain)
    }

    fun open(sealed: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV_BYTES))
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
    }
}
