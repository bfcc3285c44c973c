package com.obvato.phone.data

import android.content.Context
import com.obvato.phone.core.HardwareId

/** The hardware id a licence is bound to on this device. */
object AndroidHardwareId {
    /** [HardwareId.hash] of the device's installation id; null when the system gives none. */
    fun current(context: Context): String? = HardwareId.hash(DeviceIdentity(context).installationId)
}
