package com.github.cyvotia.completion.context.provider

/**
 * Represents a context item
 */
sealed interface ContextItem
