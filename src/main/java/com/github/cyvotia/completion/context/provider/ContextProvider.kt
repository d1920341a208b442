package com.github.cyvotia.completion.context.provider

import com.github.cyvotia.completion.context.provider.command.ContextProviderSelector
import com.github.cyvotia.completion.context.provider.command.RegisterContextProviderRequest
import com.github.cyvotia.completion.context.provider.command.RegisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProviderRequest
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.java.JavaContextProvider
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.github.feature.FeatureFlagService
import com.github.cyvotia.github.feature.isJavaContextProviderEnabled
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.isJavaFile
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * Interface for providing context information for specific file types.
 *
 * Users of this interface:
 * - Pass one or more implementations to [register] to activate them.
 * - Use headless type-specific APIs exposed by copilot (for example, [JavaContextProvider]) when the caller knows the provider type.
 *
 * Implementations own the file eligibility and context-extraction logic for a concrete language:
 * - Implement [contextForFile] when the provider can resolve the [file] in the current IDE state.
 * - Store provider-specific state or matching rules inside the implementation when needed.
 *
 * Implementations receive a copilot-managed [scope] through [init] for their long-running work.
 */
interface ContextProvider {
    /**
     * The unique identifier of this context provider.
     */
    val id: String

    /**
     * Specifies which files this context provider should handle.
     *
     * This selector defines the criteria for determining whether this provider
     * can contribute context for a given file, based on its scheme and/or language.
     *
     * @see ContextProviderSelector
     */
    val selector: ContextProviderSelector

    /**
     * Initializes the context provider with a coroutine scope.
     *
     * @param scope The [CoroutineScope] that should be used for long-running tasks
     *        performed by this context provider.
     */
    fun init(scope: CoroutineScope)

    /**
     * Returns Contexts from the given [file]
     *
     * @return [ContextItem] from the given [file], or null if [file] is not supported.
     */
    fun contextForFile(file: VirtualFile): FileContextResult?

    companion object {
        // Shared scope passed to every provider's init and used to forward update channels to the
        // service.
        private val scope: CoroutineScope = com.github.cyvotia.util.CoroutineScope("ContextProvider")
        private val featureFlagService = FeatureFlagService

        internal val contextProviderService: ContextProviderService = ContextProviderService()

        // Makes only the first register call take effect.
        private val isRegistered = AtomicBoolean(false)
        private val contextProviders = ConcurrentHashMap<String, ContextProvider>()
        // Pending update channels, one per provider id and file URI. A new Updating result for the
        // same key replaces the earlier channel.
        internal val contextUpdates = ConcurrentHashMap<ContextUpdateKey, ReceiveChannel<List<ContextItem>>>()

        /**
         * Enables context resolution from [ContextProvider]s
         *
         * @param contextProviders The providers to be registered
         *
         * @see ContextProvider
         */
        fun register(vararg contextProviders: ContextProvider) {
            // Later calls return without doing anything, whatever providers they pass. Of the
            // arguments, only a JavaContextProvider is used; any others are ignored.
            if (isRegistered.compareAndSet(false, true)) {
                val javaContextProvider = getJavaContextProvider(contextProviders)
                javaContextProvider?.let {
                    // Runs on every flag change, so the provider can be registered and
                    // unregistered many times in one session.
                    featureFlagService.onFeatureFlags { flags ->
                        if (isJavaContextEnabled(flags)) {
                            register(it)
                        } else {
                            unregister(it)
                        }
                    }
                }
                // Installed even when no Java provider was passed.
                registerContextUpdateRequestListener()
            }
        }

        /**
         * Resolves context for a supported specific [file]
         *
         * @param file The file to process.
         * @return [ContextItem] from the given [file], or null if [file] is not supported or the provider does not resolve any context for it.
         */
        @JvmStatic
        fun contextForFile(file: VirtualFile): ProvidedContexts? {
            return when {
                // Only Java files are routed. Other files give null without asking any provider.
                // The lookup uses JavaContextProvider.id, so the Java provider must be stored
                // under that id.
                file.isJavaFile -> contextForFile(JavaContextProvider.id, file)
                else -> null
            }
        }

        /**
         * Resolves context for a supported specific [file] identified by its exact URL
         *
         * @param file The file URL to process.
         * @return [ContextItem] from the given [file], or null if [file] is not supported, the file cannot be found or if the provider does not resolve any context for it.
         */
        @JvmStatic
        fun contextForFile(file: String): ProvidedContexts? {
            // A URL that does not resolve to a file gives null.
            val virtualFile = file.toVirtualFileByUrlOrNull() ?: return null
            return contextForFile(virtualFile)
        }

        private fun isJavaContextEnabled(flags: CopilotFeatureFlags): Boolean {
            if (flags.isJavaContextProviderEnabled) {
                return true
            }

            // Local override when the remote flag is off. Only the exact strings "true" or "false"
            // parse; anything else, a missing property or a thrown exception counts as disabled.
            return try {
                System.getProperty("copilot.java-context.enabled")?.toBooleanStrictOrNull() ?: false
            } catch (_: Throwable) {
                false
            }
        }

        private fun getJavaContextProvider(providers: Array<out ContextProvider>): ContextProvider? {
            return providers.firstOrNull { it is JavaContextProvider }
        }

        private fun register(provider: ContextProvider) {
            // Init and service registration run once per id while it is present, so repeated
            // enabled events do nothing. After unregister removes the id, a later enable runs init
            // again on the same instance.
            contextProviders.computeIfAbsent(provider.id) {
                provider.init(scope)
                contextProviderService.registerProviders(
                    RegisterContextProvidersCommand(
                        listOf(
                            RegisterContextProviderRequest(
                                provider.id,
                                listOf(provider.selector)
                            )
                        )
                    )
                )
                provider
            }
        }

        /**
         * Registers the providers in use with a restarted language server.
         */
        @JvmStatic
        fun afterAgentRestart() = contextProviders.values.forEach {
            contextProviderService.registerProviders(RegisterContextProvidersCommand(listOf(RegisterContextProviderRequest(it.id, listOf(it.selector)))))
        }

        private fun unregister(provider: ContextProvider) {
            // The unregister request is sent even if the id was not present.
            contextProviders.remove(provider.id)
            contextProviderService.unregisterProviders(
                UnregisterContextProvidersCommand(
                    listOf(UnregisterContextProviderRequest(provider.id))
                )
            )
        }

        private fun contextForFile(providerId: String, file: VirtualFile): ProvidedContexts? {
            // Null while the provider is not registered, for example before its flag is enabled.
            val provider = contextProviders[providerId] ?: return null
            val fileContextResult = provider.contextForFile(file) ?: return null
            return when (fileContextResult) {
                is FileContextResult.Success -> toProvidedContext(fileContextResult.context, providerId)
                is FileContextResult.Updating -> {
                    // Kept until an update request for the same provider and URI arrives. The
                    // caller gets no items yet, only the provider id marked as updating.
                    contextUpdates[ContextUpdateKey(providerId, file.uri)] = fileContextResult.updates
                    updatingProvidedContext(providerId)
                }
            }
        }

        private fun toProvidedContext(items: List<ContextItem>, providerId: String): ProvidedContexts {
            return ProvidedContexts(listOf(ProvidedContext(providerId, items)))
        }

        private fun updatingProvidedContext(providerId: String): ProvidedContexts {
            return ProvidedContexts(
                emptyList(),
                listOf(providerId)
            )
        }

        private fun registerContextUpdateRequestListener() {
            contextProviderService.onContextUpdateRequest { request ->
                val key = ContextUpdateKey(request.providerId, request.textDocument.uri)
                // Requests with no pending channel are dropped.
                val updates = contextUpdates[key] ?: return@onContextUpdateRequest
                scope.launch {
                    // Each batch is sent under the request's token until the channel closes. Only
                    // after that is the key removed, if it still maps to this channel.
                    for (context in updates) {
                        contextProviderService.sendContextUpdate(request.partialResultToken, context)
                    }
                    contextUpdates.remove(key, updates)
                }
            }
        }
    }
}
