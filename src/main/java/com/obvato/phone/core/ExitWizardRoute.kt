package com.obvato.phone.core

/** The exit wizard's route. */
enum class ExitWizardRoute {
    /**
     * Declaration order fixes each value's ordinal, so reordering changes ordinal and compareTo
     * results.
     */
    UNDECIDED,

    IMPORTED,

    VPS,

    MANUAL,
}
