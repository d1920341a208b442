/*
 * Keys pending update channels by provider id and document URI.
 */
package com.github.cyvotia.completion.context.provider

internal data class ContextUpdateKey(
    val providerId: String,
    val uri: String
)
