// A stand-in for a FortiGate SSL-VPN gateway (tests and local runs), not the real thing:
// the command that starts it. See README.md next to this file.
package stubs.gateway

import kotlin.system.exitProcess

private const val USAGE = """usage: --user NAME:PASSWORD[:REALM] (repeatable, at least one)
  [--port N] [--pool FIRST-LAST] [--peer IP] [--dns IP (repeatable)] [--suffix DOMAIN]
  [--name HOST=IP (repeatable)] [--route CIDR (repeatable)] [--mru N]"""

fun main(args: Array<String>) {
    val values = mutableMapOf<String, MutableList<String>>()
    var i = 0
    while (i < args.size) {
        val key = args[i].removePrefix("--")
        if (!args[i].startsWith("--") || i + 1 >= args.size) fail("bad argument: ${args[i]}")
        values.getOrPut(key) { mutableListOf() } += args[i + 1]
        i += 2
    }
    val unknown = values.keys - setOf("user", "port", "pool", "peer", "dns", "suffix", "name", "route", "mru")
    if (unknown.isNotEmpty()) fail("unknown option: --${unknown.first()}")
    val users = values["user"].orEmpty().map {
        val parts = it.split(':', limit = 3)
        if (parts.size < 2) fail("--user wants NAME:PASSWORD[:REALM], got $it")
        GatewayUser(parts[0], parts[1], parts.getOrElse(2) { "" })
    }
    if (users.isEmpty()) fail("at least one --user is needed")
    val defaults = GatewaySettings(users)
    val settings = try {
        GatewaySettings(
            users = users,
            pool = values["pool"]?.last() ?: defaults.pool,
            peerAddress = values["peer"]?.last() ?: defaults.peerAddress,
            dnsServers = values["dns"] ?: defaults.dnsServers,
            dnsSuffix = values["suffix"]?.last() ?: "",
            names = values["name"].orEmpty().associate { it.substringBefore('=') to it.substringAfter('=').also(Ip::parse) },
            splitRoutes = values["route"].orEmpty().onEach { Ip.cidr(it) },
            port = values["port"]?.last()?.toInt() ?: 0,
            mru = values["mru"]?.last()?.toInt() ?: defaults.mru,
        )
    } catch (e: IllegalArgumentException) {
        fail(e.message ?: "bad value")
    }
    val gateway = FortiGatewayStandIn(settings) { println(it) }.start()
    println("stand-in FortiGate gateway (not the real thing) on 127.0.0.1:${gateway.port}")
    println("SHA-256 fingerprint: ${gateway.fingerprint}")
    println("type 'end' to end every tunnel with an LCP Terminate-Request, 'quit' to stop")
    while (true) {
        when (readlnOrNull()?.trim()) {
            // Without a console (stdin closed) it runs until killed.
            null -> Thread.sleep(Long.MAX_VALUE)
            "end" -> gateway.tunnels.forEach { it.terminate() }
            "quit" -> { gateway.close(); return }
        }
    }
}

private fun fail(message: String): Nothing {
    System.err.println(message)
    System.err.println(USAGE)
    exitProcess(2)
}
