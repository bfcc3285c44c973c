/*
 * Wrapper that calls setupsChanged() on the app model.
 */
package com.obvato.phone

internal fun AppModel.editorSetupChanged() = setupsChanged()
