/*
 * Maps each known build tool to an id, a display name, the filenames that reveal it and the
 * languages its presence implies. Lookups by id or by filename compare trimmed, lowercased strings
 * via normalize. They return the first matching entry in declaration order, or null when nothing
 * matches.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildGradle
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildGradleKts
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.Composer
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.Gemfile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.GoMod
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.Makefile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.PackageJson
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.PipFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.PomXml
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.RequirementsTxt
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * Known build tools.
 */
enum class BuildTool(val id: String, val displayName: String, val buildFiles: List<BuildFile>, val impliedLanguages: List<Language> = listOf()) {
    MAVEN("maven", "Maven", buildFiles = buildFiles(PomXml), impliedLanguages = impliedLanguages(Language.JAVA, Language.KOTLIN)),
    GRADLE("gradle", "Gradle", buildFiles = buildFiles(BuildGradle, BuildGradleKts), impliedLanguages = impliedLanguages(Language.JAVA, Language.KOTLIN)),
    PIP("pip", "Pip", buildFiles = buildFiles(RequirementsTxt, PipFile), impliedLanguages = impliedLanguages(Language.PYTHON)),
    GO_MOD("go.mod", "Go Modules", buildFiles = buildFiles(GoMod), impliedLanguages = impliedLanguages(Language.GO)),
    BUNDLER("bundler", "Bundler", buildFiles = buildFiles(Gemfile), impliedLanguages = impliedLanguages(Language.RUBY)),
    NPM("npm", "npm", buildFiles = buildFiles(PackageJson), impliedLanguages = impliedLanguages(Language.JAVASCRIPT, Language.TYPESCRIPT)),
    COMPOSER("composer", "Composer", buildFiles = buildFiles(Composer), impliedLanguages = impliedLanguages(Language.PHP)),
    /**
     * MAKE keeps the default empty language list, so a Makefile alone implies no language.
     */
    MAKE("make", "Make", buildFiles = buildFiles(Makefile))
    ;

    /**
     * Returns true when any declared build file name equals filename once both are trimmed and
     * lowercased; for example, both " Gemfile " and "GEMFILE" become "gemfile" before the
     * comparison.
     */
    fun hasBuildFile(filename: String): Boolean {
        val normalizedFilename = filename.normalize()
        buildFiles.forEach {
            if (it.filename.normalize() == normalizedFilename) {
                return true
            }
        }
        return false
    }

    companion object {
        fun forId(id: String): BuildTool? {
            val normalizedId = id.normalize()
            // find returns the first entry in declaration order whose normalized id matches; the
            // ids declared above are all distinct, so at most one can match.
            return BuildTool.entries.find { it.id.normalize() == normalizedId }
        }

        fun forBuildFile(filename: String): BuildTool? {
            val normalizedFilename = filename.normalize()
            // A filename normalized here passes through hasBuildFile unchanged. If two entries
            // listed the same filename, the one declared first would be returned.
            return BuildTool.entries.find { it.hasBuildFile(normalizedFilename) }
        }
    }

}
