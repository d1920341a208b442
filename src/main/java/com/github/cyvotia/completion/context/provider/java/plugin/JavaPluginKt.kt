@file:JvmName("JavaPluginKt")

package com.github.cyvotia.completion.context.provider.java.plugin

import com.intellij.openapi.project.Project

/**
 * Initialize a Java plugin wrapper.
 *
 * @return The new Java plugin wrapper, or `null` if the plugin couldn't be initialized.
 */
@Suppress("FunctionName")
fun JavaPlugin(project: Project): JavaPlugin? = if (JavaPlugin.isInstalled) jetBrainsJavaPlugin(project) else null

/**
 * Initialize a wrapper around an actual Java plugin.
 *
 * @return The new Java plugin wrapper, or `null` if the plugin couldn't be initialized.
 */
private fun jetBrainsJavaPlugin(project: Project): JavaPlugin? {
    return try {
        // Loaded by name rather than referenced directly; any failure, including class linkage
        // errors caught below, returns null.
        val clazz = Class.forName("com.github.cyvotia.completion.context.provider.java.plugin.JetBrainsJavaPlugin")
        // Needs a constructor taking exactly one Project; without one the result is null.
        val constructor = clazz.kotlin.constructors.firstOrNull {
            it.parameters.size == 1 && it.parameters.first().type.classifier == Project::class
        }
        constructor?.call(project) as? JavaPlugin?
    } catch (t: Throwable) {
        null
    }
}
