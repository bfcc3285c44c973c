package com.obvato.phone.core

/**
 * Срок паузы шлюза на выбор; [seconds] — длительность в секундах или null,
 * если срок не задан числом.
 */
enum class GatewayPauseChoice(val seconds: Int?) {
    /**
     * Both this and MANUAL have null seconds, so tell them apart by constant.
     */
    WHILE_CONNECTED(null),
    TEN_MINUTES(10 * 60),
    ONE_HOUR(60 * 60),
    FIVE_HOURS(5 * 60 * 60),
    MANUAL(null);

    /**
     * Only WHILE_CONNECTED uses device.
     */
    fun title(device: String): String = when (this) {
        WHILE_CONNECTED -> tr("Пока подключён %s", device)
        TEN_MINUTES -> tr("10 минут")
        ONE_HOUR -> tr("1 час")
        FIVE_HOURS -> tr("5 часов")
        MANUAL -> tr("До ручного включения")
    }
}
