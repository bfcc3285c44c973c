/*
 * Draws a full-width row with a title, a grey subtitle and a switch for the profile's singleDevice
 * flag. Tapping the row and flipping the switch both write the flag back by replacing the shared
 * profile with a copy, so the switch always shows the stored value. A tap on the row inverts
 * whatever value is current. The switch instead stores the exact value it reports. The text column
 * takes all the width the switch leaves free, so the switch stays at the end of the row.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.tr

/** Содержимое секции с тумблером singleDevice; строка целиком переключает его по клику. */
internal class SingleDeviceSectionContent(
    private val profile: MutableState<InternalProfile>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Reads the flag at the moment of the click and negates it, so false becomes
                    // true and true becomes false.
                    profile.value =
                        profile.value.copy(singleDevice = !profile.value.singleDevice)
                }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the space left after the spacer and the switch, so a long
            // label wraps instead of pushing the switch off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    tr("Шлюз пускает под этим логином только одно устройство")
                )
                Text(
                    tr(
                        "Новый вход выбивает прежний: устройства уступают шлюз," +
                            " а не выбивают друг друга"
                    ),
                    color = brandColors.secondaryText,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Stores the reported checked value rather than negating the old one, so the result
            // cannot depend on when the current value is read.
            Switch(
                checked = profile.value.singleDevice,
                onCheckedChange = { checked ->
                    profile.value = profile.value.copy(singleDevice = checked)
                },
            )
        }
    }
}
