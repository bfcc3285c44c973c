package com.obvato.phone.tunnel

/** Фаза туннеля или одного его подключения. */
enum class TunnelPhase { OFF, CONNECTING, CONNECTED, PAUSED, FAILED }
