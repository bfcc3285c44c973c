package com.obvato.phone.core

/**
 * Ordered wizard steps. Every step owns exactly the fields it shows, so an issue can be
 * attached to the step where it occurred. The intro step has no number.
 */
enum class InternalWizardStep(val fields: List<ProfileField>) {
    /**
     * advance and back move by ordinal, so this order is the wizard order.
     */
    INTRO(emptyList()),
    GATEWAY(listOf(ProfileField.NAME, ProfileField.HOST, ProfileField.PORT)),
    CERTIFICATE(listOf(ProfileField.TRUSTED_CERTIFICATES)),
    LOGIN(listOf(ProfileField.USERNAME, ProfileField.PASSWORD, ProfileField.REALM)),
    ROUTES(listOf(ProfileField.ADDRESSES)),
    NAMES(listOf(ProfileField.DOMAINS, ProfileField.DNS_SERVER)),
    REVIEW(emptyList());

    /**
     * INTRO has ordinal 0, so GATEWAY is 1 and REVIEW is 6.
     */
    val number: Int?
        get() = if (this == INTRO) null else ordinal

    companion object {
        /**
         * Counts the numbered steps only; with seven entries it is 6.
         */
        val total: Int get() = entries.size - 1
    }
}
