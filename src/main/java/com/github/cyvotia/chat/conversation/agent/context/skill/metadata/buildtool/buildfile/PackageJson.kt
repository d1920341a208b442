/*
 * Registers package.json as a build file and parses its text with regular expressions rather than
 * a JSON parser. parseLibraries reads the file once and finds each dependencies or devDependencies
 * object body. It splits each body into quoted name/version pairs and keeps only names in a fixed
 * set as ProjectLibrary entries.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary

internal object PackageJson : BuildFile {
    override val filename = "package.json"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val DEPENDENCIES = "DEPENDENCIES"
        // Capture runs from the opening brace to the first closing brace. A dependencies block and
        // a devDependencies block each match separately, and both are scanned.
        private val DEPENDENCIES_REGEX = """"(?:devDependencies|dependencies)"\s*:\s*\{(?<$DEPENDENCIES>[^}]*)""".toRegex()

        private val NAME = "NAME"
        private val VERSION = "VERSION"
        // Both key and value must be quoted and free of whitespace. For example, "react":
        // "^18.2.0" gives NAME react and VERSION ^18.2.0.
        private val DEPENDENCY_REGEX = """"(?<$NAME>\S+)"\s*:\s*"(?<$VERSION>\S+)"""".toRegex()

        // Only dependencies named in this set are reported as project libraries.
        private val dependencyLookup = setOf("@types/node", "react-native", "react", "angular", "vue", "ember", "backbone", "meteor", "polymer", "aurelia", "knockout", "dojo", "mithril", "marionette", "marko", "svelte", "hyperapp", "inferno", "preact", "riot", "moon", "stencil", "lodash", "moment", "axios", "redux", "recoil", "jquery", "d3", "underscore", "ramda", "immutable", "rxjs", "three", "socket.io", "express", "next", "puppeteer", "cheerio", "nodemailer", "jest", "mocha", "jasmine", "ava", "qunit", "tape", "chai", "sinon", "enzyme", "protractor", "supertest", "nock", "cypress", "@testing-library/react")

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            val libraries = ProjectLibraries()
            val contents = file.read()

            // The same name in both blocks is added once per block, so ProjectLibraries may
            // receive it twice.
            getDependenciesBlocks(contents).forEach {dependenciesBlock ->
                getDependencies(dependenciesBlock).forEach { (name, version) ->
                    if (name != null && dependencyLookup.contains(name)) {
                        libraries.add(ProjectLibrary(name, version))
                    }
                }
            }

            return libraries
        }

        private fun getDependenciesBlocks(fileContents: String): Sequence<String> = DEPENDENCIES_REGEX.findAll(fileContents)
            .map { result -> result.groups[DEPENDENCIES]?.value }
            .filterNotNull()

        private fun getDependencies(dependenciesBlock: String): Sequence<Pair<String?, String?>> = DEPENDENCY_REGEX.findAll(dependenciesBlock)
            .map { result ->
                val name = result.groups[NAME]?.value?.trim()
                val version = result.groups[VERSION]?.value?.trim()
                (name to version)
            }
    }
}
