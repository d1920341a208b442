/*
 * Reads typed experiment values out of the activeExperiments map of a flags object.
 * activeExperiment does a safe cast, so a missing key or a value of another type gives null. Each
 * property then falls back to false, zero or an empty list.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.completion.context.provider.java.JavaContextProvider
import com.github.cyvotia.featureflags.CopilotFeatureFlags

private const val ALL_CONTEXT_PROVIDERS = "*"

inline fun <reified T> CopilotFeatureFlags.activeExperiment(key: String): T? {
    // The reified cast checks only the runtime class, which is why contextProviders asks for
    // List<*> and filters the elements itself.
    return activeExperiments[key] as? T
}

val CopilotFeatureFlags.contextProviders: List<String>
    get() = activeExperiment<List<*>>("ExpContextProviders")?.filterIsInstance<String>() ?: emptyList()

val CopilotFeatureFlags.isJavaContextProviderEnabled: Boolean
    get() = contextProviders.contains(ALL_CONTEXT_PROVIDERS) || contextProviders.contains(JavaContextProvider.id)

val CopilotFeatureFlags.isJavaVersionContextEnabled: Boolean
    get() = activeExperiment("includeJavaVersion") ?: false

val CopilotFeatureFlags.isFollowChainOfImportsContextEnabled: Boolean
    get() = activeExperiment("enableFollowChainOfImports") ?: false

val CopilotFeatureFlags.maxChainOfImportCount: Int
    get() = activeExperiment("maxChainOfImportCount") ?: 0

val CopilotFeatureFlags.isProjectDependencyContextEnabled: Boolean
    get() = activeExperiment("enableProjectDependencies") ?: false

val CopilotFeatureFlags.maxProjectDependencyCount: Int
    get() = activeExperiment("maxProjectDependencyCount") ?: 0
