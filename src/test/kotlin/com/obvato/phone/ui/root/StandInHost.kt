package com.obvato.phone.ui.root

import android.provider.Settings
import com.obvato.phone.ContourApp
import com.obvato.phone.data.AppSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.site.SiteStandIn

/*
 * The host's part when the app runs under Robolectric (not the project's code): before ContourApp
 * builds its model, the Android keystore stand-in is installed, the device gets an ANDROID_ID, and
 * the app's site address points at a stand-in site started for it on 127.0.0.1 (one for each app,
 * that is for each test). Used with
 * @Config(shadows = [StandInHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"]).
 */
@Implements(ContourApp::class)
class StandInHost : ShadowApplication() {
    @RealObject
    private lateinit var app: ContourApp

    @Implementation
    fun onCreate() {
        AndroidKeyStoreStandIn.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        site = SiteStandIn()
        AppSettings(app).setUrl(site.address)
        reflector(AppCreate::class.java, app).onCreate()
    }

    @ForType(ContourApp::class)
    private interface AppCreate {
        @Direct
        fun onCreate()
    }

    companion object {
        const val ANDROID_ID = "5c1e0a9f3b2d4e67"

        /** The stand-in site the running app talks to. */
        lateinit var site: SiteStandIn
    }
}
