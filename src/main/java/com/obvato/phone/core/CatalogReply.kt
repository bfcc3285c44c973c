package com.obvato.phone.core

/** Ответ сервера каталога: тело и etag (может отсутствовать). */
data class CatalogReply(val body: String, val etag: String?)
