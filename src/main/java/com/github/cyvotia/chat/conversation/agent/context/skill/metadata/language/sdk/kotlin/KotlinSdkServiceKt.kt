package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.kotlin

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.Sdk
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import org.jetbrains.kotlin.config.LanguageVersion
import org.jetbrains.kotlin.idea.facet.KotlinFacet
import org.jetbrains.kotlin.idea.facet.KotlinFacetConfiguration

/**
 * Creates the default Kotlin SDK service implementation.
 */
@Suppress("FunctionName")
internal fun KotlinSdkService(): KotlinSdkService = object : KotlinSdkService {
    /**
     * Returns the Kotlin SDK version configured in the module's Kotlin facet.
     */
    override fun getKotlinSdk(module: Module): Sdk? = runCatching {
        // Any failure while reading the facet, including a wrong type from the unchecked
        // reflective cast, yields null instead of throwing.
        KotlinFacet.get(module)?.configuration
            ?.getApiLevel()
            ?.versionString
            ?.let { Sdk(Language.KOTLIN, it) }
    }.getOrElse { null }

    /**
     * Resolves a project-wide Kotlin SDK only when all Kotlin modules agree on the same version.
     */
    override fun getKotlinSdk(project: Project): Sdk? {
        var projectSdk: Sdk? = null

        project.modules.forEach { module ->
            val moduleSdk = getKotlinSdk(module) ?: return@forEach
            // The first module with a Kotlin version sets the baseline, and modules without one
            // are skipped. For example, 1.9, none, 1.9 gives 1.9, while 1.9 and 2.0 gives null.
            if (projectSdk == null) projectSdk = moduleSdk else if (moduleSdk.version != projectSdk?.version) return null
        }

        // Null when no module reports a Kotlin version.
        return projectSdk
    }

    /**
     * Reads the configured Kotlin API level through reflection.
     */
    private fun KotlinFacetConfiguration.getApiLevel(): LanguageVersion? =
        prop<Any?>(this, "settings")?.let { prop(it, "apiLevel") }

    /**
     * Reads a member property value by name via reflection, returning null on any failure.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> prop(target: Any, name: String): T? = runCatching<@UnsafeVariance T?> {
        // The cast to T is unchecked under erasure, so a mismatched type only fails later at the
        // caller. A missing or inaccessible property returns null.
        memberProp(target::class, name)?.get(target) as T?
    }.getOrElse { null }

    /**
     * Finds a Kotlin member property by name within the reflected target class.
     */
    @Suppress("UNCHECKED_CAST")
    private fun memberProp(kClass: KClass<*>, name: String): KProperty1<Any, *>? =
        kClass.memberProperties.firstOrNull { it.name == name } as? KProperty1<Any, *>
}
