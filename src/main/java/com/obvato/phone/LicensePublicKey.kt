package com.obvato.phone

import com.obvato.phone.data.DeviceIdentity

/**
 * Публичный ключ устройства.
 */
fun DeviceIdentity.licensePublicKey(): ByteArray = publicKey()
