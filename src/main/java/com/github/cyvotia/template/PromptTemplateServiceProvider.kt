/*
 * Lazily builds one PromptTemplateServiceCompanion and hands that same instance to every caller.
 */
package com.github.cyvotia.template

internal object PromptTemplateServiceProvider {
    private var instance: PromptTemplateService? = null

    /**
     * Synchronized so simultaneous first calls cannot build two separate instances.
     */
    @Synchronized
    fun get(): PromptTemplateService =
        instance ?: PromptTemplateServiceCompanion().also { instance = it }
}
