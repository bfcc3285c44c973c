/*
 * Supplies a key string by delegating each call to the model's generateKey.
 */
package com.obvato.phone.ui

import com.obvato.phone.AppModel

internal class WizardScreenGenerateKey(
    private val model: AppModel,
) : () -> String {
    override fun invoke(): String {
        return model.generateKey()
    }
}
