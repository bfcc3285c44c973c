/*
 * Renders an editable gateway section with three fields bound to a shared profile state, each
 * showing the validation messages filtered from the issue list for its own field. Every edit
 * replaces profile.value with a copy that changes only that one property, so anything reading the
 * state recomposes with the new value. The issue list is only read here, never written.
 */
package com.obvato.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.obvato.phone.core.InternalProfile
import com.obvato.phone.core.ProfileField
import com.obvato.phone.core.ProfileIssue
import com.obvato.phone.core.messages
import com.obvato.phone.core.tr

@Composable
internal fun LazyItemScope.GatewaySectionItem(
    profile: MutableState<InternalProfile>,
    issues: MutableState<List<ProfileIssue>>,
) {
    Section(tr("\u0428\u043b\u044e\u0437")) {
        // Each callback reads profile.value when it fires, so the copy starts from the latest
        // state and keeps edits made to the other fields.
        BrandTextField(
            tr("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435"),
            profile.value.name,
            { name: String ->
                profile.value = profile.value.copy(name = name)
                Unit
            },
            issues.value.messages(ProfileField.NAME),
        )
        BrandTextField(
            tr("\u0410\u0434\u0440\u0435\u0441 \u0448\u043b\u044e\u0437\u0430"),
            profile.value.host,
            { host: String ->
                profile.value = profile.value.copy(host = host)
                Unit
            },
            issues.value.messages(ProfileField.HOST),
            keyboardType = KeyboardType.Uri,
        )
        // IntField takes the messages before the change callback, the reverse of BrandTextField's
        // order, so its arguments cannot be copied over from the text fields unchanged.
        IntField(
            tr("\u041f\u043e\u0440\u0442"),
            profile.value.port,
            issues.value.messages(ProfileField.PORT),
            { port: Int ->
                profile.value = profile.value.copy(port = port)
                Unit
            },
        )
    }
}
