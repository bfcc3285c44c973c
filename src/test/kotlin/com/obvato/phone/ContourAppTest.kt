/*
 * Starts the real application under Robolectric and checks what ContourApp leaves behind at start.
 * It should leave a model with no exits or profiles, the tunnel off, the system language, and a
 * debug broadcast receiver that writes its answer into the tunnel journal. Both tests read the
 * same application through app.model.
 */
package com.obvato.phone

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.obvato.phone.tunnel.TunnelPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as the manifest starts it: ContourApp and the model it makes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ContourApp::class)
class ContourAppTest {
    private val app = RuntimeEnvironment.getApplication() as ContourApp

    @Test
    fun `ContourApp creates the model at start, with no profiles and no tunnel`() {
        val model = app.model
        assertTrue(model.configuration.value.exits.isEmpty() && model.configuration.value.profiles.isEmpty())
        assertEquals(TunnelPhase.OFF, model.tunnelState.value.phase)
        assertEquals(LanguageChoice.SYSTEM, model.languageChoice.value)
    }

    @Test
    fun `the debug receiver registered at start answers a STATE broadcast in the journal`() {
        val model = app.model
        // The shell's part: adb sends these broadcasts holding DUMP.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP)
        app.sendBroadcast(Intent("com.obvato.phone.debug.STATE"))
        // The receiver runs on the main looper, so idling it delivers the broadcast before the
        // journal is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The expected line ends with the STATE command followed by the phase text; the failure
        // message prints the whole journal.
        assertTrue(model.tunnel.logLines.value.toString(), model.tunnel.logLines.value.last().endsWith(" STATE выключено"))
    }
}
