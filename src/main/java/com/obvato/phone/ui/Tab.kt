package com.obvato.phone.ui

/** The two top-level pages. */
enum class Tab { CONNECTIONS, SETTINGS }
