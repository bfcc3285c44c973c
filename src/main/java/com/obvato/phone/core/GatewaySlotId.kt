package com.obvato.phone.core

import java.util.UUID

/** The site's slot id of a gateway profile. */
object GatewaySlotId {
    fun make(profileId: UUID): String = profileId.toString()
}
