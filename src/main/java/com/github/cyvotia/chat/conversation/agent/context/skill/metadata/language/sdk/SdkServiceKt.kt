/*
 * Builds the default SdkService as a PlatformSdkService that receives a Kotlin SDK service and a
 * version parser.
 */
@file:JvmName("SdkServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.kotlin.KotlinSdkService

/**
 * Kotlin evaluates default arguments on every call, so callers can swap either dependency.
 */
fun SdkService(
    kotlinSdkService: KotlinSdkService = KotlinSdkService(),
    versionParser: SdkVersionParser = SdkVersionParser(),
): SdkService = PlatformSdkService(
    kotlinSdkService,
    versionParser,
)
