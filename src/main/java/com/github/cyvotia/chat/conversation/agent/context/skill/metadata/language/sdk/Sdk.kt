package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * Basic SDK information containing the version of the programming language.
 * This intentionally excludes other details such as build system (e.g., Maven, Gradle).
 *
 * @param language The language of the SDK.
 * @param version The version of the SDK.
 */
data class Sdk(val language: Language, val version: String)
