package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Scans the project files and produces a flat list of project labels.
 */
class ProjectLabelsSkill(private val fs: ProjectFileSystem = ProjectFileSystem()) : ConversationSkill {
    /**
     * Holds the same string as ID; changing one without the other makes them differ.
     */
    override val id = "project-labels"

    override fun resolveSkill(): ProjectLabelsResponse? {
        // An insertion-ordered set drops labels reported by more than one file and keeps the order
        // in which each label was first found.
        val labels = linkedSetOf<String>()
        fs.walkProjectFiles {
            labels.addAll(indicators.getLabelsForFile(it))
        }
        // An empty scan returns null rather than an empty response.
        return if (labels.isEmpty()) null else ProjectLabelsResponse(labels.toList())
    }

    companion object {
        const val ID = "project-labels"

        /**
         * Built once in the companion object and shared by every instance, so the indicator set is
         * not rebuilt on each resolve.
         */
        private val indicators = ProjectLabelsIndicators.init {
            // Python:
            addPythonExtIndicator()

            // C:
            addCExtIndicator()

            // C++:
            addCppExtIndicator()

            // C#:
            addCSharpExtIndicator()

            // Java:
            addJavaExtIndicator()

            // JavaScript:
            addJavaScriptExtIndicator()

            // TypeScript:
            addTypeScriptExtIndicator()

            // PHP:
            addPhpExtIndicator()

            // SQL:
            addSqlExtIndicator()

            // Go:
            addGoExtIndicator()

            // Rust:
            addRustExtIndicator()

            // Ruby:
            addRubyExtIndicator()

            // Kotlin:
            addKotlinExtIndicator()

            // Scala:
            addScalaExtIndicator()

            // The following indicate a build tool:

            // NPM:
            addPackageJsonIndicator()

            // TypeScript:
            addTsConfigJsonIndicator()

            // Maven:
            addPomXmlIndicator()

            // Gradle:
            addBuildGradleIndicator()

            // Python:
            addRequirementsTxtIndicator()
            addPipFileIndicator()

            // Rust:
            addCargoTomlIndicator()

            // Go:
            addGoModIndicator()

            // Flutter:
            addPubspecYamlIndicator()

            // Sbt:
            addBuildSbtIndicator()

            // Boot:
            addBuildBootIndicator()

            // Leiningen:
            addProjectCljIndicator()

            // Elixir:
            addMixExsIndicator()

            // PHP:
            addComposerJsonIndicator()

            // Ruby:
            addGemfileIndicator()

            // Ant:
            addBuildXmlIndicator()

            // Gradle:
            addBuildGradleKtsIndicator()

            // Yarn:
            addYarnLockIndicator()

            // The following indicate a framework:

            // Spring Boot:
            addApplicationPropertiesIndicator()
            addApplicationYmlIndicator()
        }
    }
}
