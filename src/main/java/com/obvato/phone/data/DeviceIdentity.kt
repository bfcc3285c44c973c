package com.obvato.phone.data

import android.content.Context
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.obvato.phone.core.DeviceKey
import com.obvato.phone.core.DeviceRegistration
import com.obvato.phone.core.DeviceRegistrationStore
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device as the site knows it: its Ed25519 key, made on first use and kept in the Android
 * keystore, and its registration (device id and account), kept in a small JSON file.
 */
class DeviceIdentity(private val context: Context) : DeviceKey, DeviceRegistrationStore {
    private val file = File(context.filesDir, "Contour/device.json")

    /** The system's id for this app on this device; empty when the system gives none. */
    val installationId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** The public key in its X.509 encoding. */
    override fun publicKey(): ByteArray = keyStore().getCertificate(ALIAS).publicKey.encoded

    override fun sign(data: ByteArray): ByteArray = Signature.getInstance("Ed25519").run {
        initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
        update(data)
        sign()
    }

    /** The keystore, holding the device key: one is made when there is none. */
    private fun keyStore(): KeyStore = synchronized(lock) {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).run {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("ed25519"))
                        .setDigests(KeyProperties.DIGEST_NONE)
                        .build(),
                )
                generateKeyPair()
            }
        }
        store
    }

    /** A missing or unreadable file loads as no registration. */
    override fun load(): DeviceRegistration =
        runCatching { storeJson.decodeFromString(DeviceRegistration.serializer(), file.readText()) }
            .getOrElse { DeviceRegistration() }

    override fun save(registration: DeviceRegistration) =
        writeAtomically(file, storeJson.encodeToString(DeviceRegistration.serializer(), registration))

    private companion object {
        const val ALIAS = "contour-device"

        /** Two first uses at once must not make two keys. */
        val lock = Any()
    }
}
