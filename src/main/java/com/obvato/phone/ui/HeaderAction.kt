package com.obvato.phone.ui

// Captures the header state and forwards to the handler defined in Components.kt.
internal class HeaderAction(
    val controller: HeaderController,
    val value: Any?,
    val label: String,
    val enabled: Boolean,
    val visible: Boolean,
    val onClick: () -> Any?,
    val content: Function3<*, *, *, *>,
) : () -> Any? {
    /**
     * Passes every captured field through unchanged and in declaration order, returning
     * headerAction's result.
     */
    override fun invoke(): Any? = headerAction(
        controller,
        value,
        label,
        enabled,
        visible,
        onClick,
        content,
    )
}
