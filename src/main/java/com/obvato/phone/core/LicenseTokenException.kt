package com.obvato.phone.core

/**
 * Ошибка разбора лицензионного токена с причиной в [error].
 */
class LicenseTokenException(val error: LicenseTokenError) : Exception(error.message)
