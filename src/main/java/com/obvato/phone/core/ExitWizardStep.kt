package com.obvato.phone.core

/** Steps the exit wizard walks through, past the route-choice [START]. */
enum class ExitWizardStep {
    START,
    VPS_HAVE,
    /**
     * No route lists this step, so it is reached only through go.
     */
    VPS_GUIDE,
    VPS_SERVER,
    VPS_RUN,
    SERVER,
    CLIENT_KEY,
    TUNNEL,
    NAME_COUNTRY,
    REVIEW,
    ;

    /** Fields presented on this step — exactly what errors it may surface. */
    val fields: Set<FormField>
        get() = when (this) {
            // Steps with no fields let every draft error through the advance filter, so none of
            // them block.
            START, VPS_HAVE, VPS_GUIDE, VPS_RUN, REVIEW -> emptySet()
            VPS_SERVER -> setOf(FormField.ENDPOINT_HOST, FormField.ENDPOINT_PORT)
            SERVER -> setOf(FormField.ENDPOINT_HOST, FormField.ENDPOINT_PORT, FormField.SERVER_PUBLIC_KEY)
            CLIENT_KEY -> setOf(FormField.PRIVATE_KEY, FormField.PRESHARED_KEY)
            TUNNEL -> setOf(FormField.TUNNEL_ADDRESS, FormField.EXIT_DNS)
            NAME_COUNTRY -> setOf(FormField.NAME, FormField.COUNTRY_CODE)
        }
}
