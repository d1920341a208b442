/*
 * A combo box that lists the chat models for one scope. It merges built-in models with BYOK models
 * registered for that scope and groups them under category header rows. It keeps the chosen model
 * in sync with CopilotModelService and session persistence. On construction it polls for a
 * non-empty model list for up to ten seconds; later rebuilds come from feature-flag changes, BYOK
 * model changes or calls to loadModel. Each rebuild runs inside withPreparingModels so the item
 * listener ignores the add and remove events it causes. Restoring a selection tries the in-memory
 * default, then the persisted name, then the server chat default, then the first non-separator
 * item.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getCopilotModelsByScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.util.CoroutineScope
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import java.awt.event.ItemEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ModelPickPanel(
    private val copilotModelService: CopilotModelService,
    private var persistenceService: ChatSessionPersistenceService?,
    private val scope: ModelScope,
    ) : ModelPickComboBox() {
    /**
     * Per-instance logger; all selection and loading decisions are logged at info level, fetch
     * failures at warn.
     */
    private val LOG = Logger.getInstance(ModelPickPanel::class.java)
    private val coroutineScope = CoroutineScope("ModelPickPanel")
    private val selectedModelChangeListeners: MutableList<() -> Unit> = mutableListOf()
    private val byokModelService = BYOKModelService()
    /**
     * Filled synchronously while the object is built, so it may be empty if the model service has
     * no models yet. fetchModel reads byokModelService, which works only because that field is
     * declared above this one.
     */
    private var models = fetchModel(scope.toString())
    /**
     * A counter rather than a flag, so the guard stays raised until every overlapping
     * withPreparingModels call has finished.
     */
    private val isPreparingModels = AtomicInteger(0)

    init {
        isOpaque = false
        // A panel given its own persistence service pushes it into the shared model service;
        // otherwise it adopts the one the model service already holds.
        if (persistenceService != null) {
            copilotModelService.setPersistenceService(persistenceService!!)
        } else {
            persistenceService = copilotModelService.getPersistenceService()
        }

        addItemListener { e ->
            // Ignore events that are part of model list preparation
            if (isPreparingModels.get() > 0) return@addItemListener
            
            if (e.stateChange == ItemEvent.SELECTED) {
                revalidate()
                repaint()

                val selectedModelItem = e.item as? CopilotModelItem
                val model = selectedModelItem?.model
                if (selectedModelItem != null && model != null) {
                    LOG.info("Persisting model selection in ${scope}; item=${model.modelName}")
                    // The agent panel also writes its pick to CHAT_PANEL, because
                    // loadSelectedModel reads the CHAT_PANEL default when restoring an agent panel
                    // selection.
                    if (scope == ModelScope.AGENT_PANEL) {
                        this.copilotModelService.setDefaultModel(ModelScope.CHAT_PANEL, model)
                        persistenceService?.updateSelectedModel(
                            ModelScope.CHAT_PANEL,
                            selectedModelItem.toPersistenceString()
                        )
                    }
                    this.copilotModelService.setDefaultModel(scope, model)
                    persistenceService?.updateSelectedModel(scope, selectedModelItem.toPersistenceString())

                    // Listeners run only for events that arrive outside a rebuild and carry a real
                    // model, not for header or "Manage models..." rows, whose model is null.
                    selectedModelChangeListeners.forEach { it() }
                }
            }
        }

        subscribeToFeatureFlagChanges()

        updateVisible()

        // Retries every 500 ms for up to 10 s. The first non-empty list replaces the items and the
        // loop stops; if every attempt is empty, the items are left unchanged.
        coroutineScope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            val timeout = 10000L // 10 seconds
            while (System.currentTimeMillis() - startTime < timeout) {
                val fetched = fetchModel(scope.toString())
                if (fetched.isNotEmpty()) {
                    // The fetch runs on the IO dispatcher, but the Swing items are replaced on the
                    // EDT.
                    runInEdt {
                        withPreparingModels {
                            models = fetched
                            removeAllItems()
                            models.forEach { addItem(it) }
                            updateVisible()
                            // Called inside the guard, so restoring the saved selection here is
                            // neither persisted again nor broadcast to
                            // selectedModelChangeListeners.
                            loadSelectedModel()
                        }
                    }
                    break
                }
                delay(500)
            }
        }


        copilotModelService.addModelChangeListener {
            loadSelectedModel()
        }

        byokModelService.addModelChangeListener {
            LOG.info("BYOK models changed, force reloading model pick panel")
            // Forced, so the list is refetched even while the panel is already visible.
            loadModel(true)
        }
    }

    /**
     * The decrement sits in finally, so an exception inside the action cannot leave item events
     * permanently ignored.
     */
    private fun withPreparingModels(action: () -> Unit) {
        try {
            isPreparingModels.incrementAndGet()
            action()
        } finally {
            isPreparingModels.decrementAndGet()
        }
    }

    fun addModelChangeListener(listener: () -> Unit) {
        selectedModelChangeListeners.add(listener)
    }

    /**
     * Returns null when there are no child components, no selected item, or a selected row without
     * a model.
     */
    fun selectedModel(): ModelId? {
        if (components.isEmpty()) return null

        val selectedItem = selectedItem as? CopilotModelItem ?: return null

        val model = selectedItem.model ?: return null

        // Convert to the unified ModelId structure
        val providerName = model.providerName
        // A model with a provider becomes BYOK keyed by id. A chat-fallback model becomes BuiltIn
        // keyed by id, and any other built-in becomes BuiltIn keyed by its model family.
        return when {
            providerName != null -> {
                // This is a BYOK (provider) model
                ModelId.BYOK(
                    id = model.id,
                    providerName = providerName
                )
            }
            model.isChatFallback -> {
                // This is a built-in model (no providerName and is fallback model)
                ModelId.BuiltIn(model = model.id)
            }
            else -> {
                // This is a regular built-in model
                ModelId.BuiltIn(model = model.modelFamily)
            }
        }
    }

    /**
     * Refetches only when the panel is hidden, which happens after an empty fetch, or when forced.
     * The selection is then restored outside the guard, so the item listener may persist it, and
     * listeners are notified whenever models is non-empty.
     */
    fun loadModel(forceReload: Boolean = false) {
        if (!this.isVisible || forceReload) {
            withPreparingModels {
                models = fetchModel(scope.toString())
                this.removeAllItems()
                models.forEach { this.addItem(it) }
                updateVisible()
            }
        }

        if (models.isEmpty()) {
            LOG.info("Failed to load models...")
        } else {
            loadSelectedModel()
            selectedModelChangeListeners.forEach { it() }
        }
    }

    private fun subscribeToFeatureFlagChanges() {
        // The connection is parented to the plugin service, so the subscription lasts as long as
        // that service rather than this panel.
        application.messageBus
            .connect(CopilotPluginService.getInstance())
            .subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener {
                runInEdt { loadModel(true) }
            })
    }

    /**
     * Returns an empty list when the scope has no built-in models, even if BYOK models exist, and
     * also when any exception is thrown.
     */
    private fun fetchModel(scope: String): List<CopilotModelItem> {
        try {
            val modelItems = mutableListOf<CopilotModelItem>()

            val copilotModels = copilotModelService.getCopilotModelsByScope(scope)
            if (copilotModels.isEmpty()) {
                return emptyList()
            }

            modelItems.addAll(copilotModels.map { CopilotModelItem(model = it) })

            byokModelService.getBYOKRegisteredCopilotModels()
                .forEach { byokModel ->
                    if (byokModel.scopes.contains(scope)) {
                        modelItems.add(CopilotModelItem(model = byokModel))
                    }
                }

            // AUTO is tested first, so a model whose family is "auto" lands in AUTO whatever its
            // billing. Items with no billing information fall into OTHER.
            val modelItemsByBilling = modelItems.groupBy {
                when {
                    it.model?.modelFamily == AUTO_MODEL_FAMILY -> ModelCategory.AUTO
                    it.model?.billing?.isPremium == true -> ModelCategory.PREMIUM
                    it.model?.billing?.isPremium == false -> ModelCategory.STANDARD
                    else -> ModelCategory.OTHER
                }
            }

            // If there are no premium/standard models, return as-is
            val hasPremiumOrStandard =
                modelItemsByBilling[ModelCategory.PREMIUM] != null ||
                modelItemsByBilling[ModelCategory.STANDARD] != null

            // Without premium or standard models the merged list is returned in service order,
            // with no header rows and no "Manage models..." row.
            if (!hasPremiumOrStandard) {
                return modelItems
            }

            // Use predefined category order
            val categoryOrder = listOf(
                ModelCategory.AUTO,
                ModelCategory.PREMIUM,
                ModelCategory.STANDARD,
                ModelCategory.OTHER
            )

            // Example: one auto model, premium A and standard B, with both flags on, give: auto,
            // PREMIUM header, A, STANDARD header, B, "Manage models...".
            return buildList {
                for (category in categoryOrder) {
                    val modelsInCategory = modelItemsByBilling[category] ?: continue

                    // Auto models get no header and are left out entirely unless the editor
                    // preview flag is on.
                    if (category == ModelCategory.AUTO) {
                        if (FeatureFlagManager.isEditorPreviewEnabled && modelsInCategory.isNotEmpty()) {
                            addAll(modelsInCategory)
                        }
                    } else if (modelsInCategory.isNotEmpty()) {
                        // A header row has a null model and the category name as its text.
                        add(CopilotModelItem(null, category.toString()))
                        addAll(modelsInCategory)
                    }
                }

                if (FeatureFlagManager.isBYOKEnabled) {
                    // Added last, after all categories, and only when BYOK is enabled.
                    add(CopilotModelItem(null, MANAGE_MODELS_TEXT))
                }
            }
        } catch (e: Exception) {
            LOG.warn("Failed to fetch models for scope: $scope", e)
            return emptyList()
        }
    }

    private fun updateVisible() {
        if (models.isEmpty()) {
            this.isVisible = false
        } else {
            this.isVisible = true
            // Only the inline scope caps the combo width, at 300.
            if (scope == ModelScope.INLINE) {
                setMaxWidth(300)
            }
        }
    }

    private fun loadSelectedModel() {
        // AGENT_PANEL shares the same model selection as CHAT_PANEL
        val loadScope = if (scope == ModelScope.AGENT_PANEL) ModelScope.CHAT_PANEL else scope
        LOG.info("Loading selected model for scope: $loadScope (original scope: $scope)")
        // First try from memory cache
        val defaultModel = copilotModelService.getDefaultModel(loadScope)

        if (defaultModel != null) {
            // Try to find matching model in the current models list
            val matchingItem = models.find {
                // Both id and provider must match, so a BYOK model sharing an id with a built-in
                // one is not confused with it. A non-null default that is missing here skips the
                // persisted name and goes straight to the server default below.
                it.model?.id == defaultModel.id &&
                        it.model?.providerName == defaultModel.providerName
            }

            if (matchingItem != null) {
                LOG.info("Selected model from memory cache: ${matchingItem.model?.modelName}")
                selectedItem = matchingItem
                return
            } else {
                LOG.info("Default model from memory cache not found in available models: ${defaultModel.modelName}")
            }
        } else {
            // Try from persistence as backup
            val defaultModelName = persistenceService?.getSelectedModel(loadScope)
            if (defaultModelName != null) {
                // First look for built-in models only
                val builtInItem = models.find {
                    // Built-in items are tried first so that a plain name match wins over a BYOK
                    // item.
                    it.model?.modelName == defaultModelName && it.model?.providerName == null
                }

                if (builtInItem != null) {
                    LOG.info("Selected model from persistence (built-in): ${builtInItem.model?.modelName}")
                    selectedItem = builtInItem
                    return
                }

                // Then look for BYOK models with format: modelName#(providerId)
                val byokItem = models.find {
                    // A persisted BYOK entry has the form name#(provider); for example, model m1
                    // from provider p1 is stored as "m1#(p1)".
                    it.model?.modelName + "#(" + it.model?.providerName + ")" == defaultModelName
                }

                if (byokItem != null) {
                    LOG.info("Selected model from persistence (BYOK): ${byokItem.model?.modelName}, provider: ${byokItem.model?.providerName}")
                    selectedItem = byokItem
                    return
                }

                LOG.info("Persisted model not found in available models: $defaultModelName")
            }
        }

        // Fallback to CAPI chat default model
        val chatDefaultModel = copilotModelService.chatDefaultModel
        LOG.info("Chat default model from CAPI: ${chatDefaultModel?.modelFamily}")
        if (chatDefaultModel != null) {
            // Matched by equality of the model object itself, not by id.
            val capiItem = models.find { it.model == chatDefaultModel }
            if (capiItem != null) {
                LOG.info("Selected chat default model from CAPI: ${capiItem.model?.modelName}")
                selectedItem = capiItem
                return
            } else {
                LOG.warn("Chat default model from CAPI not found in available models: ${chatDefaultModel.modelName}")
            }
        }

        // Final fallback to first model
        val firstModel = models.firstOrNull { !it.isSeparator }
        LOG.info("Fallback to first available model: ${firstModel?.model?.modelName ?: "null"}")
        selectedItem = firstModel
    }

    companion object {
        const val MANAGE_MODELS_TEXT = "Manage models..."
        /**
         * A model whose family equals this value is placed in the AUTO category.
         */
        const val AUTO_MODEL_FAMILY = "auto"
    }
}
