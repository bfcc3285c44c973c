/*
 * An exception whose message is picked by Kind, with each kind mapped to one fixed text passed
 * through tr.
 */
package com.obvato.phone.core

class DirectSetCatalogException(val kind: Kind, private val argument: String = "") : Exception() {

    enum class Kind {
        MALFORMED,
        UNSUPPORTED_VERSION,
        WRONG_TYPE,
        WRONG_COUNTRY,
        UNKNOWN_KEY,
        BAD_SIGNATURE
    }

    /**
     * Only UNSUPPORTED_VERSION and WRONG_COUNTRY hand argument to tr for their %s slot; the other
     * kinds ignore it, so the empty default is harmless there.
     */
    override val message: String
        get() = when (kind) {
            Kind.MALFORMED -> tr("Каталог наборов повреждён")
            Kind.UNSUPPORTED_VERSION -> tr("Каталог наборов формата %s: обновите Контур", argument)
            Kind.WRONG_TYPE -> tr("Ответ сайта не похож на каталог наборов")
            Kind.WRONG_COUNTRY -> tr("Сайт прислал наборы страны %s, а нужны другой", argument)
            Kind.UNKNOWN_KEY -> tr("Каталог наборов подписан неизвестным ключом")
            Kind.BAD_SIGNATURE -> tr("Подпись каталога наборов не сходится")
        }
}
