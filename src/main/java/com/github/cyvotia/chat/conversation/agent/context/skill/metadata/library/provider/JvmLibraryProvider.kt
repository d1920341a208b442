/*
 * Collects the known JVM libraries that a whole project, or the module owning one file, depends
 * on. It walks IntelliJ module order entries and keeps only the library names that contain one of
 * a fixed set of coordinate prefixes. Both public methods share one path: forEachLibrary yields
 * each library's presentable name, then parseLibrary filters that name against the set and turns
 * it into a ProjectLibrary, which is added to a fresh ProjectLibraries. A name that matches no set
 * entry is dropped.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.moduleManager
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.modules
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary
import com.intellij.openapi.roots.ModuleRootManager

object JvmLibraryProvider : LibraryProvider {

    /**
     * Entries are matched as substrings, so a group-only entry such as "org.mockito" covers every
     * artifact in that group, while a "group:artifact" entry narrows the match to a single
     * artifact.
     */
    private val jvmLibraries = setOf(

        // Web / Framework
        "org.springframework.boot",
        "jakarta.jakartaee-api",
        "javax:javaee-api",
        "org.apache.struts:struts2-core",
        "org.hibernate:hibernate-core",
        "org.apache.wicket:wicket-core",
        "javax.faces:jsf-api",
        "org.grails:grails-core",

        // Utils
        "com.google.guava",
        "org.apache.commons:commons-lang3",
        "org.apache.commons:commons-io",
        "joda-time:joda-time",
        "com.google.code.gson:gson",

        // Math / Data / Parsing
        "org.apache.commons:commons-math3",
        "org.apache.commons:commons-collections4",
        "org.apache.commons:commons-net",
        "org.apache.poi:poi",
        "com.fasterxml.jackson.core:jackson-databind",

        // Testing (Unit & Integration)
        "org.junit.jupiter:junit-jupiter",
        "junit:junit",
        "org.testng:testng",
        "org.spockframework:spock-core",
        "io.cucumber:cucumber-java",
        "org.jboss.arquillian.junit:arquillian-junit-container",

        // Mocking / Assertions
        "org.mockito",
        "org.assertj",
        "org.hamcrest",
        "org.powermock",
        "org.jmock",
        "org.easymock",
        "org.jmockit:jmockit",

        // Integration / Environment
        "com.github.tomakehurst:wiremock",
        "org.dbunit:dbunit",
        "com.icegreen:greenmail",
        "net.sourceforge.htmlunit:htmlunit",
        "org.seleniumhq.selenium:selenium-java",
        "io.rest-assured:rest-assured",

        // Performance / Load
        "io.gatling.highcharts:gatling-charts-highcharts",
        "org.apache.jmeter:ApacheJMeter",
    )

    /**
     * Walks each module of the project, so a library used by several modules is passed to add once
     * for every module that reaches it.
     */
    override fun getProjectLibraries(project: Project): ProjectLibraries {
        val libraries = ProjectLibraries()
        // When modules returns null, the result stays empty.
        project.modules?.forEach { module ->
            ModuleRootManager.getInstance(module).forEachLibrary { library ->
                parseLibrary(library)?.let { libraries.add(it) }
            }
        }
        return libraries
    }

    override fun getModuleLibraries(file: ProjectFile): ProjectLibraries {
        val libraries = ProjectLibraries()
        // When the file has no module manager, the result stays empty.
        file.moduleManager?.let { moduleManager ->
            moduleManager.forEachLibrary { library ->
                parseLibrary(library)?.let { libraries.add(it) }
            }
        }
        return libraries
    }

    /**
     * Returns on the first set entry found in the name; setOf keeps insertion order, so an earlier
     * entry wins when a name contains several.
     */
    private fun parseLibrary(library: String): ProjectLibrary? {
        for (jvmLibrary in jvmLibraries) {
            if (library.contains(jvmLibrary)) {
                // When the name has no colon pair, the library is still kept, with the matched
                // entry as its only value: "org.assertj-core" yields
                // ProjectLibrary("org.assertj").
                return JvmLibraryParser.parseLibrary(library)
                    ?: ProjectLibrary(jvmLibrary)
            }
        }
        return null
    }

    /**
     * Leaves out the SDK and the module's own sources, and follows dependencies through other
     * modules recursively, so libraries reached through module dependencies are included.
     */
    private fun ModuleRootManager.forEachLibrary(processor: (library: String) -> Unit) {
        orderEntries()
            .withoutSdk()
            .withoutModuleSourceEntries()
            .recursively()
            .forEachLibrary { library ->
                processor(library.presentableName)
                // Returning true keeps the enumeration going, so every library is visited.
                true
            }
    }
}
