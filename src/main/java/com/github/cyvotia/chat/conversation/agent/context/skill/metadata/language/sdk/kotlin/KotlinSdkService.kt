package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.kotlin

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.Sdk
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/**
 * Service that derives the Kotlin SDK/language version from project or module context.
 */
interface KotlinSdkService {
    /**
     * Resolves the Kotlin SDK version declared for the given module.
     */
    fun getKotlinSdk(module: Module): Sdk?

    /**
     * Resolves the Kotlin SDK version inferred for the given project.
     */
    fun getKotlinSdk(project: Project): Sdk?
}
