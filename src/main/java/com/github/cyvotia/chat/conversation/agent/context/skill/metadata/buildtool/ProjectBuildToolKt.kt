/*
 * Helpers for a mutable set of detected project build tools, plus the string normalization and
 * list builders that BuildTool uses for its lookups and entries.
 */
@file:JvmName("ProjectBuildToolKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

internal typealias ProjectBuildTools = MutableSet<ProjectBuildTool>

internal fun ProjectBuildTools(): ProjectBuildTools = mutableSetOf()

internal fun ProjectBuildTools.isEmpty(): Boolean = this.isEmpty()

/**
 * Concatenates implied languages in set iteration order without removing duplicates, so Maven and
 * Gradle together yield Java and Kotlin twice.
 */
internal fun ProjectBuildTools.getImpliedLanguages(): List<Language> {
    val languages = mutableListOf<Language>()
    this.forEach { languages.addAll(it.buildTool.impliedLanguages) }
    return languages
}

internal fun String.normalize(): String = this.trim().lowercase()

internal fun buildFiles(vararg buildFiles: BuildFile): List<BuildFile> = buildFiles.toList()

internal fun impliedLanguages(vararg languages: Language): List<Language> = languages.toList()
