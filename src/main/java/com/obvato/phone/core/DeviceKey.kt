/*
 * Defines a device key that exposes its public bytes and signs data with its private part, leaving
 * storage and algorithm to implementations.
 */
package com.obvato.phone.core

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

/**
 * Абстракция над приватным ключом устройства.
 */
interface DeviceKey {
    /** Публичная часть ключа. */
    fun publicKey(): ByteArray
    /** Подписать данные приватным ключом устройства. */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        SignatureException::class, UnrecoverableKeyException::class, CertificateException::class,
    )
    /**
     * Returns the signature bytes. The declared checked exceptions let Java callers catch
     * key-store, key and signature failures explicitly.
     */
    fun sign(data: ByteArray): ByteArray
}
