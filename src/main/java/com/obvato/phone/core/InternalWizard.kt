package com.obvato.phone.core

/**
 * Разбивает текст по переводам строк, запятым и точкам с запятой,
 * обрезает пробелы у каждой записи и отбрасывает пустые.
 */
fun splitEntries(text: String): List<String> =
    text
        .split('\n', ',', ';')
        .map(String::trim)
        .filter(String::isNotEmpty)
