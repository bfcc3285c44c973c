package com.obvato.phone.ui.direct

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvato.phone.ContourApp
import com.obvato.phone.MainActivity
import com.obvato.phone.core.OwnDirectSet
import com.obvato.phone.ui.root.StandInHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-rRU-w411dp-h891dp-xhdpi", shadows = [StandInHost::class], instrumentedPackages = ["com.obvato.phone.ContourApp"])
class DebugDump {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: ContourApp = ApplicationProvider.getApplicationContext()

    @Test
    fun dump() {
        println("SAVE " + app.model.saveOwnSet(OwnDirectSet(name = "Дом")))
        ActivityScenario.launch(MainActivity::class.java)
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        compose.onNodeWithText("Прямо в интернет").performClick()
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
