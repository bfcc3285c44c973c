package com.obvato.phone.tunnel

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/*
 * The host's parts that Robolectric does not play, for the tunnel tests. None of this is the
 * project's code: the system's VPN interface, the wireguard-go backend and the native engine.
 */

/**
 * The system's VPN interface: the builder keeps the routes it is given (libcore's address parsing
 * is not on the JVM, and the stand-in endpoint 127.0.0.1 is no route to exclude), and establish()
 * hands out a descriptor on a scratch file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        val routes = CopyOnWriteArrayList<String>()
        val excluded = CopyOnWriteArrayList<String>()
    }

    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder {
        excluded += prefix.toString()
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(
            File.createTempFile("tun", null).apply { deleteOnExit() },
            ParcelFileDescriptor.MODE_READ_WRITE,
        )
}

/** libcore's numeric address parsing, which the wireguard config classes call on Android. */
@Implements(android.net.InetAddresses::class)
class ShadowInetAddresses {
    companion object {
        @JvmStatic
        @Implementation
        fun parseNumericAddress(address: String): java.net.InetAddress = java.net.InetAddress.getByName(address)
    }
}

/** The library's wireguard-go backend: keeps the configs it is given and reports [handshakeMs]. */
@Implements(GoBackend::class)
class ShadowGoBackend {
    companion object {
        val states = CopyOnWriteArrayList<Pair<Tunnel.State, Config?>>()
        @Volatile var handshakeMs = 0L
    }

    @Implementation
    fun __constructor__(context: android.content.Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        states += state to config
        return state
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        Statistics::class.java
            .getDeclaredMethod("add", Key::class.java, Long::class.java, Long::class.java, Long::class.java)
            .apply { isAccessible = true }
            .invoke(stats, Key.fromBytes(ByteArray(32)), 1_000L, 2_000L, handshakeMs)
        return stats
    }
}

/** The native engine: takes the UAPI text, reports a fresh handshake and reads nothing. */
@Implements(WgNative::class)
class ShadowWgNative {
    companion object {
        val turnedOn = CopyOnWriteArrayList<Pair<String, Int>>()
        val turnedOff = CopyOnWriteArrayList<Int>()
    }

    @Implementation fun getAvailable(): Boolean = true
    @Implementation fun turnOnVirtual(uapi: String, mtu: Int): Int { turnedOn += uapi to mtu; return 7 }
    @Implementation fun turnOff(handle: Int) { turnedOff += handle }
    @Implementation fun disableSomeRoaming(handle: Int) {}
    @Implementation fun socketV4(handle: Int): Int = -1
    @Implementation fun socketV6(handle: Int): Int = -1
    @Implementation fun version(): String = "stand-in"
    @Implementation fun virtualWrite(handle: Int, packet: ByteBuffer, length: Int): Int = length
    @Implementation fun virtualRead(handle: Int, packet: ByteBuffer): Int {
        Thread.sleep(50)
        return if (handle in turnedOff) -1 else 0
    }
    @Implementation fun getConfig(handle: Int): String =
        "last_handshake_time_sec=${System.currentTimeMillis() / 1000}\nrx_bytes=300\ntx_bytes=400\n"
}

/** Runs the main looper until [done], failing after [timeoutMs]. */
fun awaitUntil(timeoutMs: Long = 20_000, what: String = "condition", done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The host's part of startService: the next service requested of [app], created and started. */
fun <T : Service> hostStarts(app: Application, type: Class<T>): ServiceController<T> {
    var intent: Intent? = null
    awaitUntil(what = "a start of ${type.simpleName}") {
        intent = shadowOf(app).nextStartedService
        intent != null
    }
    check(intent!!.component?.className == type.name) { "started ${intent!!.component}" }
    return Robolectric.buildService(type, intent).create().startCommand(0, 1)
}
