/*
 * Returns the single DefaultVersionParser object as the default SdkVersionParser.
 */
@file:JvmName("SdkVersionParserKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

fun SdkVersionParser(): SdkVersionParser = DefaultVersionParser
