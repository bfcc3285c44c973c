/*
 * Reasons SyncRecoveryCode.decode gives for rejecting a recovery code.
 */
package com.obvato.phone.core

enum class SyncRecoveryCodeError { WRONG_LENGTH, BAD_CHARACTER, CHECKSUM }
