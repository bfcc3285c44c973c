package com.obvato.phone.core

/** Storage of the direct-list settings; [update] applies one transform to the
 *  stored settings. */
interface DirectSetStore {
    val settings: DirectSettings
    /**
     * The transform gets the current settings and returns the replacement, as the sync's copy
     * calls do.
     */
    fun update(change: (DirectSettings) -> DirectSettings)
}
