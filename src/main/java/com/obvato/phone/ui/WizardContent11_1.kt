package com.obvato.phone.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvato.phone.core.ExitProfile
import com.obvato.phone.core.ExitWizardState
import com.obvato.phone.core.FormField
import com.obvato.phone.core.tr

@Composable
fun ColumnScope.WizardContent11_1(
    profile: ExitProfile,
    state: ExitWizardState,
    onChange: (ExitWizardState) -> Unit
) {
                // The label marks the name as optional. Whatever is typed, including an empty
                // value, goes into the draft as is.
                BrandTextField(
                    title = tr("Название (необязательно)"),
                    value = profile.name,
                    onValueChange = { onChange(state.update { d -> d.copy(profile = d.profile.copy(name = it)) }) },
                    errors = state.errors(FormField.NAME)
                )
                // The picked code is written into the draft profile. The shown selection comes
                // from the profile parameter, and the errors come from COUNTRY_CODE.
                CountryPicker(
                    selected = profile.countryCode,
                    errors = state.errors(FormField.COUNTRY_CODE),
                    onSelected = { onChange(state.update { draft -> draft.copy(profile = draft.profile.copy(countryCode = it)) }) }
                )
}
