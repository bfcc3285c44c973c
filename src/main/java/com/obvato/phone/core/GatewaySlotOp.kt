package com.obvato.phone.core

/** A lease operation on a held gateway slot; [raw] is its wire name. */
enum class GatewaySlotOp(val raw: String) {
    CHECK("check"),
    BEAT("beat"),
    RECLAIM("reclaim"),
    RELEASE("release"),
}
