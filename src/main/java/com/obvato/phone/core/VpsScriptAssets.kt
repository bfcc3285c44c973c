package com.obvato.phone.core

/** The server-side assets a tunnel needs. */
class VpsScriptAssets(
    val template: String,
    val peerProgram: String,
    val maskProgram: String,
)
