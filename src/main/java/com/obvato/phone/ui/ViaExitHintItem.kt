/*
 * Renders a hint section with one row that controls the profile's viaExit flag. Tapping the row
 * and moving the switch both write back a copy of the profile with viaExit changed, so either way
 * updates the shared state and the switch redraws with the new value. Nothing here validates the
 * flag or reads any issue list, unlike the gateway section.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.tr

@Composable
internal fun LazyItemScope.ViaExitHintItem(
    profile: MutableState<InternalProfile>,
) {
    // Null is passed as the first argument, where the gateway section passes a title, and the
    // second argument is the hint text.
    Section(
        null,
        tr("\u0415\u0441\u043b\u0438 \u0448\u043b\u044e\u0437 \u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0441 \u0430\u0434\u0440\u0435\u0441\u043e\u0432 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0451\u043d\u043d\u044b\u0445 \u0441\u0442\u0440\u0430\u043d, \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0432\u044b\u0445\u043e\u0434 \u043d\u0443\u0436\u043d\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u044b \u0438 \u044d\u0442\u043e\u0442 \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c: \u0448\u043b\u044e\u0437 \u0443\u0432\u0438\u0434\u0438\u0442 \u0430\u0434\u0440\u0435\u0441 VPS. \u041f\u043e\u043a\u0430 \u0432\u044b\u0445\u043e\u0434 \u043d\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d, \u043a \u0448\u043b\u044e\u0437\u0443 \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0443\u0445\u043e\u0434\u0438\u0442."),
    ) {
        // Tapping anywhere on the row toggles the switch
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The row handler inverts whatever value is current when it is tapped, so each
                    // tap flips it, false to true or true to false. Because it reads profile.value
                    // at that moment, rapid taps still alternate correctly.
                    profile.value = profile.value.copy(viaExit = !profile.value.viaExit)
                    Unit
                }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0442\u044c\u0441\u044f \u0447\u0435\u0440\u0435\u0437 \u0432\u044b\u0445\u043e\u0434 \u0432 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442"),
                Modifier.weight(1f),
            )
            Switch(
                profile.value.viaExit,
                { on: Boolean ->
                    profile.value = profile.value.copy(viaExit = on)
                    Unit
                },
            )
        }
    }
}
