package com.obvato.phone.ui.root

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obvato.phone.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test: its name keeps it out of the test run). Launches the app under Robolectric
 * with the stand-in site running and the app pointed at it (StandInHost), and writes the first
 * screen to target/first-screen.png:
 *
 *     mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "ru-w411dp-h891dp-xhdpi",
    shadows = [StandInHost::class],
    instrumentedPackages = ["com.obvato.phone.ContourApp"],
)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the first frames run: the tabs, then the header the screen publishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Maven's build directory: target, or the one -Dbuild.dir names.
        val out = File(System.getProperty("build.dir") ?: "target", "first-screen.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Contour is running against the stand-in site at ${StandInHost.site.address}; first screen: ${out.absolutePath}")
    }
}
