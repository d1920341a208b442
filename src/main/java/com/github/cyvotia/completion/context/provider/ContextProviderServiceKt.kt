/*
 * Each call builds a new LspContextProviderService; the companion keeps one.
 */
package com.github.cyvotia.completion.context.provider

internal fun ContextProviderService(): ContextProviderService = LspContextProviderService()
