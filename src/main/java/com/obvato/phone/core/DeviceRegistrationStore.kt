/*
 * Declares loading and saving of one DeviceRegistration; implementations decide where it is
 * stored.
 */
package com.obvato.phone.core

interface DeviceRegistrationStore {
    fun load(): DeviceRegistration
    fun save(registration: DeviceRegistration)
}
