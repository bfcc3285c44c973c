/*
 * Hosts the Compose UI and routes incoming intents. A login callback on the app's own scheme goes
 * straight to the model. Shared text or opened files are read into `pendingImport`, which
 * `RootScreen` shows and clears through `onImportConsumed`. Permission intents emitted by the
 * model are launched, and their outcome is reported back through `permissionResult`.
 */
package com.obvato.phone

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.obvato.phone.ui.ContourTheme
import com.obvato.phone.ui.RootScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    // Text shared into the app, held until the UI consumes it.
    private var pendingImport by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with transparent system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // The cast throws unless the process's application object is a `ContourApp`.
        val app = application as ContourApp
        val model = app.model
        // Runs before setContent; pendingImport is Compose state, so an import found here still
        // reaches RootScreen on first composition. A recreated activity takes only the import it
        // had not yet consumed, not its spent intent again.
        if (savedInstanceState == null) handleIntent(intent, model)
        else pendingImport = savedInstanceState.getString("pendingImport")
        setContent {
            val prepareLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) { result -> model.permissionResult(granted = result.resultCode == RESULT_OK) }
            val notifLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { }
            LaunchedEffect(Unit) {
                // `collect` suspends for as long as this composition lives, launching each emitted
                // intent in turn.
                model.permissionRequests.collect { intent -> prepareLauncher.launch(intent) }
            }
            LaunchedEffect(Unit) {
                // `POST_NOTIFICATIONS` is a runtime permission only from API 33, so older versions
                // skip the request. It is asked again whenever a new composition starts, including
                // after recreation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            ContourTheme {
                RootScreen(
                    model = model,
                    pendingImport = pendingImport,
                    onImportConsumed = { pendingImport = null },
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null value is stored as null, and `getString` restores it as no pending import.
        outState.putString("pendingImport", pendingImport)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to a running instance take the same path, so a callback or share that
        // arrives while the app is open is handled too.
        handleIntent(intent, (application as ContourApp).model)
    }

    private fun handleIntent(intent: Intent?, model: AppModel) {
        if (intent == null) return
        val uri = intent.data
        // Any other `ACTION_VIEW` URI is treated as a file to read as text.
        if (intent.action == Intent.ACTION_VIEW && uri?.scheme == "contour") {
            // Login callback on the app's own scheme.
            model.completeLogin(uri.toString())
            return
        }
        // Text shared into the app, or a file opened with it.
        lifecycleScope.launch {
            val text: String? = when (intent.action) {
                Intent.ACTION_SEND ->
                    intent.getStringExtra(Intent.EXTRA_TEXT)
                        ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { model.readSharedText(it) }
                Intent.ACTION_VIEW -> uri?.let { model.readSharedText(it) }
                else -> null
            }
            // Null or blank text leaves any earlier import in place, while a non-blank one
            // replaces an unconsumed import.
            if (!text.isNullOrBlank()) pendingImport = text
        }
    }
}
