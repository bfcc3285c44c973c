package com.obvato.phone.forti

/** Состояния полуконечной машины (упрощённый RFC 1661). */
enum class ControlState { INITIAL, REQ_SENT, ACK_RCVD, ACK_SENT, OPENED, STOPPED }
