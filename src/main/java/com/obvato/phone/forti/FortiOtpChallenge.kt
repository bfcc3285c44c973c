package com.obvato.phone.forti

/** Запрос OTP от сервера: метод и поля. */
class FortiOtpChallenge(val method: String, val fields: Map<String, String>)
