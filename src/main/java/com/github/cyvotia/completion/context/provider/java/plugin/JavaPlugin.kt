package com.github.cyvotia.completion.context.provider.java.plugin

import com.github.cyvotia.completion.context.provider.java.JavaContextResult
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.concurrency.CancellablePromise

/**
 * The Java plugin wrapper.
 */
interface JavaPlugin {
    /**
     * Computed once, when the companion is first used, so installing or removing the Java plugin
     * later doesn't change this value.
     */
    companion object {
        /**
         * If the Java plugin is installed.
         */
        val isInstalled = PluginManagerCore.isPluginInstalled(PluginId.getId("com.intellij.java"))
    }

    /**
     * Get the Java context for the given [file].
     *
     * @return Java context.
     */
    fun getContextForFile(file: VirtualFile): CancellablePromise<JavaContextResult>
}
