/*
 * Exception subclass that carries only a message and adds no behaviour.
 */
package com.obvato.phone.core

class TunnelLaunchException(message: String) : Exception(message)
