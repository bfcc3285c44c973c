/*
 * Five toggle states, including connecting, paused and failed besides on and off.
 */
package com.obvato.phone.ui

enum class ToggleState { OFF, CONNECTING, ON, PAUSED, FAILED }
