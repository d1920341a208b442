/*
 * Maps project files to skill labels through three case-insensitive registries: exact file name,
 * extension, and file name with a content-inspecting provider. The registration methods return the
 * same instance so calls can chain, and init applies a configuration block to a fresh instance.
 * The extension functions below register preset pairs, and the package.json provider parses the
 * file to add framework and engine labels. getLabelsForFile checks one file against all three
 * registries and joins every match.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ProjectLabelsIndicators {

    /**
     * Keys are lowercased file names, so registering the same name again replaces the earlier
     * labels.
     */
    private val fileNameIndicators = mutableMapOf<String, List<String>>()

    private val fileExtensionIndicators = mutableMapOf<String, List<String>>()

    /**
     * A provider runs only for a file whose lowercased name equals its key, and its labels come
     * after the name and extension labels.
     */
    private val fileContentIndicators = mutableMapOf<String, FileContentLabelProvider>()

    fun addFileNameIndicator(fileName: String, labels: List<String>): ProjectLabelsIndicators {
        fileNameIndicators[fileName.lowercase()] = labels
        return this
    }

    fun addFileExtensionIndicator(fileExtension: String, labels: List<String>): ProjectLabelsIndicators {
        fileExtensionIndicators[fileExtension.lowercase()] = labels
        return this
    }

    fun addFileContentIndicator(fileName: String, labelProvider: FileContentLabelProvider): ProjectLabelsIndicators {
        fileContentIndicators[fileName.lowercase()] = labelProvider
        return this
    }

    /**
     * Example: for "Cargo.TOML" the name lookup finds "cargo.toml" and gives [rust, cargo]. The
     * extension "toml" has no entry and there is no provider, so the result is [rust, cargo].
     * Labels are not deduplicated.
     */
    fun getLabelsForFile(file: ProjectFile): List<String> {
        val fileNameLabels = fileNameIndicators[file.name.lowercase()] ?: Labels()

        // Files without an extension skip this lookup.
        val fileExtensionLabels = file.extension
            ?.let { fileExtensionIndicators[it.lowercase()] }
            ?: Labels()

        // Any exception from a provider is swallowed and gives no content labels, so the caller
        // still gets the name and extension labels.
        val fileContentLabels = runCatching {
            fileContentIndicators[file.name.lowercase()]?.getLabelsForFile(file) ?: Labels()
        }.getOrElse { Labels() }

        return fileNameLabels + fileExtensionLabels + fileContentLabels
    }

    companion object {
        /**
         * Usage: init { addKotlinExtIndicator(); addPomXmlIndicator() } returns the configured
         * instance.
         */
        fun init(init: ProjectLabelsIndicators.() -> Unit): ProjectLabelsIndicators =
            ProjectLabelsIndicators().also(init)
    }
}

/**
 * With no arguments it returns the empty list that getLabelsForFile uses as its fallback.
 */
fun Labels(vararg labels: String): List<String> = listOf(*labels)

/**
 * Each extension preset takes the extension without the dot, matching ProjectFile.extension.
 */
fun ProjectLabelsIndicators.addPythonExtIndicator() =
    addFileExtensionIndicator("py", Labels("python"))

fun ProjectLabelsIndicators.addCExtIndicator() =
    addFileExtensionIndicator("c", Labels("c"))

fun ProjectLabelsIndicators.addCppExtIndicator() =
    addFileExtensionIndicator("cpp", Labels("c++"))

fun ProjectLabelsIndicators.addCSharpExtIndicator() =
    addFileExtensionIndicator("cs", Labels("c#"))

fun ProjectLabelsIndicators.addJavaExtIndicator() =
    addFileExtensionIndicator("java", Labels("java"))

fun ProjectLabelsIndicators.addJavaScriptExtIndicator() =
    addFileExtensionIndicator("js", Labels("javascript"))

fun ProjectLabelsIndicators.addTypeScriptExtIndicator() =
    addFileExtensionIndicator("ts", Labels("typescript"))

fun ProjectLabelsIndicators.addPhpExtIndicator() =
    addFileExtensionIndicator("php", Labels("php"))

fun ProjectLabelsIndicators.addSqlExtIndicator() =
    addFileExtensionIndicator("sql", Labels("sql"))

fun ProjectLabelsIndicators.addGoExtIndicator() =
    addFileExtensionIndicator("go", Labels("go"))

fun ProjectLabelsIndicators.addRustExtIndicator() =
    addFileExtensionIndicator("rs", Labels("rust"))

fun ProjectLabelsIndicators.addRubyExtIndicator() =
    addFileExtensionIndicator("rb", Labels("ruby"))

fun ProjectLabelsIndicators.addKotlinExtIndicator() =
    addFileExtensionIndicator("kt", Labels("kotlin"))

fun ProjectLabelsIndicators.addScalaExtIndicator() =
    addFileExtensionIndicator("scala", Labels("scala"))

/**
 * Name presets match the whole file name. Mixed-case names such as Pipfile or Cargo.toml are
 * stored lowercased, so the match ignores case.
 */
fun ProjectLabelsIndicators.addTsConfigJsonIndicator() =
    addFileNameIndicator("tsconfig.json", Labels("typescript"))

fun ProjectLabelsIndicators.addPomXmlIndicator() =
    addFileNameIndicator("pom.xml", Labels("java", "maven"))

fun ProjectLabelsIndicators.addBuildGradleIndicator() =
    addFileNameIndicator("build.gradle", Labels("java", "gradle"))

fun ProjectLabelsIndicators.addRequirementsTxtIndicator() =
    addFileNameIndicator("requirements.txt", Labels("python", "pip"))

fun ProjectLabelsIndicators.addPipFileIndicator() =
    addFileNameIndicator("Pipfile", Labels("python", "pip"))

fun ProjectLabelsIndicators.addCargoTomlIndicator() =
    addFileNameIndicator("Cargo.toml", Labels("rust", "cargo"))

fun ProjectLabelsIndicators.addGoModIndicator() =
    addFileNameIndicator("go.mod", Labels("go", "go.mod"))

fun ProjectLabelsIndicators.addPubspecYamlIndicator() =
    addFileNameIndicator("pubspec.yaml", Labels("dart", "pub"))

fun ProjectLabelsIndicators.addBuildSbtIndicator() =
    addFileNameIndicator("build.sbt", Labels("scala", "sbt"))

fun ProjectLabelsIndicators.addBuildBootIndicator() =
    addFileNameIndicator("build.boot", Labels("clojure", "boot"))

fun ProjectLabelsIndicators.addProjectCljIndicator() =
    addFileNameIndicator("project.clj", Labels("clojure", "lein"))

fun ProjectLabelsIndicators.addMixExsIndicator() =
    addFileNameIndicator("mix.exs", Labels("elixir", "mix"))

fun ProjectLabelsIndicators.addComposerJsonIndicator() =
    addFileNameIndicator("composer.json", Labels("php", "composer"))

fun ProjectLabelsIndicators.addGemfileIndicator() =
    addFileNameIndicator("Gemfile", Labels("ruby", "bundler"))

fun ProjectLabelsIndicators.addBuildXmlIndicator() =
    addFileNameIndicator("build.xml", Labels("java", "ant"))

/**
 * The extension of this name is kts, and no preset in this file registers kts.
 */
fun ProjectLabelsIndicators.addBuildGradleKtsIndicator() =
    addFileNameIndicator("build.gradle.kts", Labels("java", "kotlin", "gradle"))

fun ProjectLabelsIndicators.addYarnLockIndicator() =
    addFileNameIndicator("yarn.lock", Labels("yarn"))

fun ProjectLabelsIndicators.addApplicationPropertiesIndicator() =
    addFileNameIndicator("application.properties", Labels("java", "spring boot"))

fun ProjectLabelsIndicators.addApplicationYmlIndicator() =
    addFileNameIndicator("application.yml", Labels("java", "spring boot"))

// Parses the file as JSON; null if it cannot be read or parsed.
private fun ProjectFile.toPackageJson(): Map<String, *>? = try {
    // read() returns empty text for unreadable files, and any parse exception, such as malformed
    // JSON, becomes null.
    Gson().fromJson(read(), object : TypeToken<Map<String, *>>() {}.type)
} catch (_: Exception) {
    null
}

/**
 * Only the top-level dependencies object is checked. If that key holds something other than an
 * object, the cast throws and getLabelsForFile drops every content label for the file.
 */
@Suppress("UNCHECKED_CAST")
private fun Map<String, *>.hasDependency(name: String): Boolean =
    (this["dependencies"] as Map<String, *>?)?.containsKey(name) ?: false

@Suppress("UNCHECKED_CAST")
private fun Map<String, *>.hasEngine(name: String): Boolean =
    (this["engines"] as Map<String, *>?)?.containsKey(name) ?: false

/**
 * Example: dependencies {react, vue} and engines {node} give [javascript, npm, react, vue, node].
 */
fun ProjectLabelsIndicators.addPackageJsonIndicator() =
    addFileContentIndicator("package.json") { file ->
        mutableListOf("javascript", "npm").apply {
            // If parsing fails, the provider still returns the two base labels.
            val packageJson = file.toPackageJson() ?: return@apply
            packageJson.addLabelIfDependencyFound(this, "angular", "@angular/core")
            packageJson.addLabelIfDependencyFound(this, "react", "react")
            packageJson.addLabelIfDependencyFound(this, "react-native", "react-native")
            packageJson.addLabelIfDependencyFound(this, "vue", "vue")
            packageJson.addLabelIfEngineFound(this, "node", "node")
            // The label differs from the key: an engines entry named vscode yields the label
            // "vscode extension".
            packageJson.addLabelIfEngineFound(this, "vscode extension", "vscode")
        }
    }

/**
 * Appends to the list passed in rather than returning a new one, which is why the provider builds
 * a mutable list.
 */
private fun Map<String, *>.addLabelIfDependencyFound(
    list: MutableList<String>,
    label: String,
    dependency: String
) {
    if (hasDependency(dependency)) {
        list += label
    }
}

private fun Map<String, *>.addLabelIfEngineFound(
    list: MutableList<String>,
    label: String,
    engine: String
) {
    if (hasEngine(engine)) {
        list += label
    }
}
