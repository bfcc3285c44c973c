/*
 * Draws the exit wizard's name field and country picker. Every edit builds a new state with
 * state.update, copying the draft's profile with one field changed, and hands it to onChange, so
 * the caller owns the state and must recompose with it. Validation messages come from state.errors
 * for each FormField and are shown under each control.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.obvato.phone.core.Countries
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

@Composable
fun ColumnScope.WizardNameCountryFields(
    profile: ExitProfile,
    state: ExitWizardState,
    onChange: (ExitWizardState) -> Unit
) {
                BrandTextField(
                    label = tr("Название (необязательно)"),
                    value = profile.name,
                    onValueChange = { onChange(state.update { d -> d.copy(profile = d.profile.copy(name = it)) }) },
                    errors = state.errors(FormField.NAME)
                )
                CountryPicker(
                    selected = profile.countryCode,
                    errors = state.errors(FormField.COUNTRY_CODE),
                    onSelected = { onChange(state.update { draft -> draft.copy(profile = draft.profile.copy(countryCode = it)) }) }
                )
}

/** The exit's country: the picked one with its flag, and a menu of [Countries.common]. */
@Composable
fun CountryPicker(selected: String, errors: List<String>, onSelected: (String) -> Unit) {
    // Only the menu's open flag lives here; remember keeps it across recompositions but not across
    // a configuration change.
    var open by remember { mutableStateOf(false) }
    Box {
        // When Countries.name gives null for the selected code, the row shows a dash instead of a
        // flag and name.
        ActionRow(tr("Страна: %s", Countries.name(selected)?.let { "${Countries.flag(selected)} $it" } ?: "—"), Icons.Filled.Flag) { open = true }
        DropdownMenu(open, { open = false }) {
            // Dismissing the menu only closes it; choosing an item closes the menu first and then
            // reports that item's code through onSelected.
            Countries.common().forEach { (code, name) ->
                DropdownMenuItem({ Text("${Countries.flag(code)} $name") }, { open = false; onSelected(code) })
            }
        }
    }
    errors.forEach { NoteText(it, Brand.error) }
}
