package com.obvato.phone.ui.license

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
 * The host's part for these tests (not the project's code): before ContourApp builds its model, the
 * keystore stand-in is installed, the device gets an ANDROID_ID (Robolectric has none, and without it
 * there is no hardware id) and the app's site address points at a stand-in site started for this
 * test. Used with @Config(shadows = [SiteHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"]).
 */
@Implements(ContourApp::class)
class SiteHost : ShadowApplication() {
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

        /** The stand-in site of the running test. */
        lateinit var site: SiteStandIn
    }
}
