package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.module
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.platformProject
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.sdk
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.kotlin.KotlinSdkService
import com.intellij.openapi.projectRoots.JavaSdkType

internal data class PlatformSdkService(
    private val kotlinSdkService: KotlinSdkService,
    private val versionParser: SdkVersionParser,
) : SdkService {

    override fun getProjectSdk(project: Project): Sdk? {
        // Any exception while reading the SDK is swallowed and reported as null, same as no SDK.
        return runCatching {
            // Only Java SDK types produce a result; any other SDK type yields null.
            project.sdk?.let { sdk ->
                when (sdk.sdkType) {
                    is JavaSdkType -> project.getJavaSdk()
                    // TODO: is there a way to determine which of Java, Kotlin is the SDK language when using a mixed source project, and return the appropriate SDK?
                    else -> null
                }
            }
        }.getOrNull()
    }

    override fun getProjectSdk(project: Project, projectLanguage: Language): Sdk? {
        return runCatching {
            when (projectLanguage) {
                Language.JAVA -> project.getJavaSdk()
                Language.KOTLIN -> project.getKotlinSdk()
                else -> null
            }
        }.getOrNull()
    }

    private fun Project.getJavaSdk(): Sdk? = sdk?.toJavaSdk()

    /**
     * The project-level Kotlin lookup goes through the platform project, while the file-level one
     * goes through the file's module.
     */
    private fun Project.getKotlinSdk(): Sdk? = platformProject?.let(kotlinSdkService::getKotlinSdk)

    override fun getFileSdk(file: ProjectFile, projectLanguage: Language): Sdk? {
        return runCatching {
            when (projectLanguage) {
                Language.JAVA -> file.getJavaSdk()
                Language.KOTLIN -> file.getKotlinSdk()
                else -> null
            }
        }.getOrNull()
    }

    private fun ProjectFile.getJavaSdk(): Sdk? = sdk?.toJavaSdk()

    private fun ProjectFile.getKotlinSdk(): Sdk? = module?.let(kotlinSdkService::getKotlinSdk)

    private fun com.intellij.openapi.projectRoots.Sdk.toJavaSdk(): Sdk? {
        // A non-Java SDK is rejected here, so the Java paths never label another SDK type as Java.
        if (this.sdkType !is JavaSdkType) return null
        // An SDK whose version string and name both lack digits yields no Sdk, not one with an
        // empty version.
        val version = getVersion(this) ?: return null
        return Sdk(Language.JAVA, version)
    }

    /**
     * Extract the version number from the SDK's version string or name (in order).
     * If neither has a parsable version format, returns null.
     */
    private fun getVersion(sdk: com.intellij.openapi.projectRoots.Sdk): String? {
        // The sequence is lazy, so the name is parsed only when versionString is absent or has no
        // version.
        return sequence {
            // Attempt to parse versionString if present
            sdk.versionString?.let { yield(it) }
            // Fallback to parsing from name with format "Java 21.0.1" etc
            yield(sdk.name)
        }.mapNotNull(versionParser::parseVersion).firstOrNull()
    }
}
