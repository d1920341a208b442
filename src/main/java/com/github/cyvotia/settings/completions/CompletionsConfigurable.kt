/*
 * Provides a settings page for inline completions. The page keeps editable copies of the
 * application settings in its own fields and binds a Swing form to them. The init block loads
 * those copies through reset. createComponent builds the form once and starts listening for
 * feature-flag events. isModified compares the copies with the stored settings, and apply writes
 * them back. When apply changes anything other than the color, it also pushes an EditorSettings
 * snapshot to LSPManager and refreshes the sign-in status. A feature-flag event can switch next
 * edit suggestions off and rebuild the form on the UI thread. dispose ends the subscription.
 */
package com.github.cyvotia.settings.completions

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.completionModel.CompletionModelList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.Panel
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.colorPicker
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.onChange
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.OptionsBundle
import com.intellij.ui.components.ActionLink
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import java.awt.Color
import javax.swing.JComponent

/**
 * Acts as both the settings page and the parent Disposable of its own message bus connection.
 */
class CompletionsConfigurable :
    Configurable,
    Disposable {
    /**
     * Labels are read from the bundle once, when this object is first accessed.
     */
    object Text {
        val ENABLE_COMPLETIONS_LABEL: String = CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel

        val ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL: String =
            CopilotBundleEx.ApplicationConfigurable.enableNextEditSuggestionsLabel

        val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL: String = CopilotBundleEx.ApplicationConfigurable.ideCompletionsText

        val ENABLE_COMPLETIONS_TOOL_WINDOW: String = CopilotBundleEx.ApplicationConfigurable.enableCompletionsToolWindow

        val COLOR_FOR_COMPLETIONS_LABEL: String = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorLabel

        val SHOW_COLOR_SETTINGS_LABEL: String = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorSettingLink

        val MODEL_FOR_INLINE_COMPLETION_LABEL: String = CopilotBundleEx.ApplicationConfigurable.inlineCompletionModelLabel

        val MODEL_FOR_INLINE_COMPLETION_LEARN_MORE: String =
            CopilotBundleEx.ApplicationConfigurable.inlineCompletionModelLearnMore

        /**
         * Opened in the browser by the learn-more link beside the model dropdown.
         */
        const val MODEL_FOR_INLINE_COMPLETION_LEARN_MORE_URL =
            "https://docs.github.com/en/copilot/how-tos/use-ai-models/change-the-completion-model?tool=jetbrains"

        val LANGUAGES_GROUP: String = CopilotBundleEx.ApplicationConfigurable.languagesGroup
    }

    override fun getDisplayName(): String = CopilotBundleEx.CompletionsConfigurable.displayName

    /**
     * These public flags are bound to the checkboxes through property references. They hold
     * pending values and reach CopilotApplicationSettings only in apply.
     */
    var isAutoShowCompletionsEnabled: Boolean = false
    var isNextEditSuggestionsEnabled: Boolean = false
    var isShowIdeCompletionsSideBySideEnabled: Boolean = false
    var isCompletionsToolWindowEnabled: Boolean = false
    /**
     * Null means no custom inlay color is set, and reset derives isColorForCompletionsEnabled from
     * that.
     */
    private var colorForCompletions: Color? = null
    /**
     * Holds a model id, not its display name. It becomes empty when the dropdown selection matches
     * no entry.
     */
    private var selectedCompletionModel: String = ""
    /**
     * Assigned once in init from the stored allow list. reset then refreshes its allowList in
     * place.
     */
    private var languageTable: LanguageTable
    /**
     * Pairs of display name and id, read once per instance. Order matters because reset falls back
     * to the first entry.
     */
    private val modelListForInlineCompletion = CompletionModelList.getCompletionModelList()

    /**
     * This flag only gates the color picker and is never compared or saved. Unchecking it clears
     * colorForCompletions, and that is the change isModified and apply see.
     */
    var isColorForCompletionsEnabled: Boolean = false

    @Suppress("kotlin:S1581")
    private var messageBusConnection: MessageBusConnection? = null

    /**
     * Cached so repeated createComponent calls return the same form. recreateConfigComponent swaps
     * it when a flag changes.
     */
    private var configComponent: JComponent? = null

    /**
     * languageTable must be assigned before reset runs, because reset calls updateLanguages on its
     * allowList.
     */
    init {
        val settings = CopilotApplicationSettings.settings()
        languageTable = LanguageTable(settings.getLanguageAllowList())
        reset()
    }

    /**
     * The subscription is made only on the first build, so a second call does not register a
     * second listener.
     */
    override fun createComponent(): JComponent {
        if (configComponent == null) {
            configComponent = createConfigPanel()
            subscribeToFeatureFlagChanges()
        }
        return configComponent!!
    }

    private fun createConfigPanel(): JComponent =
        Panel.panelBuilder {
            row {
                checkBox(Text.ENABLE_COMPLETIONS_LABEL, ::isAutoShowCompletionsEnabled) {
                    gaps {
                        medium {
                            top()
                        }
                    }
                }
            }
            // Whether this row exists is decided when the panel is built. A flag change takes
            // effect only through recreateConfigComponent.
            if (FeatureFlagManager.isEditorPreviewEnabled) {
                row {
                    checkBox(Text.ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL, ::isNextEditSuggestionsEnabled) {
                        gaps {
                            small {
                                top()
                            }
                        }
                    }
                }
            }
            row {
                checkBox(Text.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL, ::isShowIdeCompletionsSideBySideEnabled) {
                    gaps {
                        small {
                            top()
                        }
                    }
                }
            }
            row {
                checkBox(Text.ENABLE_COMPLETIONS_TOOL_WINDOW, ::isCompletionsToolWindowEnabled) {
                    gaps {
                        small {
                            top()
                        }
                    }
                }
            }
            row {
                val checkBox =
                    checkBox(Text.COLOR_FOR_COMPLETIONS_LABEL, ::isColorForCompletionsEnabled) {
                        gaps {
                            small {
                                top()
                            }
                        }
                    }
                colorPicker {
                    preferredSize(JBUI.scale(56), JBUI.scale(15))
                    gaps { medium { left() } }
                    applyToComponent {
                        isEnabled = isColorForCompletionsEnabled
                        // Enabling restores whatever color the picker still shows, and disabling
                        // stores null. For example, pick a color and then uncheck the box:
                        // colorForCompletions becomes null. Rechecking brings the same color back,
                        // because the picker kept it.
                        checkBox.onChange {
                            isEnabled = it.isSelected
                            colorForCompletions = if (isEnabled) selectedColor else null
                        }
                        // The picker starts from the pending color, which may be null.
                        selectedColor = colorForCompletions
                        addActionListener { colorForCompletions = selectedColor }
                    }
                }

                // Opens the IDE color settings at the inlay hint text entry. The data context
                // comes from this page's cached component.
                link(text = Text.SHOW_COLOR_SETTINGS_LABEL, action = {
                    val dataContext = DataManager.getInstance().getDataContext(createComponent())
                    ColorAndFontOptions.selectOrEditColor(
                        dataContext,
                        OptionsBundle.message("options.attribute.descriptor.inlay.hint.text.without.background"),
                        OptionsBundle.message("options.language.defaults.display.name"),
                    )
                }) {
                    gaps { medium { left() } }
                }
            }
            row {
                label(Text.MODEL_FOR_INLINE_COMPLETION_LABEL) {
                    gaps {
                        small {
                            top(add = 2)
                        }
                    }
                }
                // The dropdown shows display names only, so each selection is mapped back to an id
                // through the pair list.
                dropdown(modelListForInlineCompletion.map { it.first }) {
                    gaps { medium { left() } }
                    applyToComponent {
                        // For example, if selectedCompletionModel is the id of the second pair,
                        // the combo shows that pair's display name. If no pair has that id, the
                        // combo shows nothing.
                        val selected = modelListForInlineCompletion.firstOrNull { (_, id) -> id == selectedCompletionModel }
                        selectedItem = selected?.first
                        addActionListener {
                            val currentComboBox = this
                            // The display name is matched back to its pair. The first pair with an
                            // equal name wins when names repeat.
                            val mappedId = modelListForInlineCompletion.firstOrNull { (display, _) -> display == currentComboBox.selectedItem }

                            selectedCompletionModel = mappedId?.second ?: ""
                        }
                    }
                }
                cell(
                    ActionLink(Text.MODEL_FOR_INLINE_COMPLETION_LEARN_MORE) {
                            BrowserUtil.browse(Text.MODEL_FOR_INLINE_COMPLETION_LEARN_MORE_URL)
                        },
                ) {
                    gaps { medium { left() } }
                }
            }
            row {
                titledSeparator(Text.LANGUAGES_GROUP) {
                    gaps { large { top() } }
                }
            }
            row {
                // The table edits its allowList directly. isModified and apply read that list
                // rather than a separate copy.
                cell(languageTable) {
                    gaps { medium { top() } }
                    horizontalAlignFill()
                    preferredSize(height = JBUI.scale(245))
                }
            }
        }

    /**
     * Unlike requiresSettingsNotification, this also compares the color, so a color-only change
     * still enables Apply.
     */
    override fun isModified(): Boolean {
        val settings = CopilotApplicationSettings.settings()
        return isAutoShowCompletionsEnabled != settings.enableCompletions ||
            isNextEditSuggestionsEnabled != settings.enableNextEditSuggestions ||
            isShowIdeCompletionsSideBySideEnabled != settings.isShowIdeCompletions ||
            isCompletionsToolWindowEnabled != settings.isCompletionsToolWindowEnabled ||
            colorForCompletions != settings.inlayTextColor ||
            selectedCompletionModel != settings.selectedCompletionModel ||
            languageTable.allowList != settings.getLanguageAllowList()
    }

    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        // This must be computed before the writes below. Afterwards every field would equal the
        // stored value and no notification would be sent.
        val requiresSettingsNotification = requiresSettingsNotification(settings)
        settings.enableCompletions = isAutoShowCompletionsEnabled
        settings.enableNextEditSuggestions = isNextEditSuggestionsEnabled
        settings.isShowIdeCompletions = isShowIdeCompletionsSideBySideEnabled
        settings.isCompletionsToolWindowEnabled = isCompletionsToolWindowEnabled
        settings.inlayTextColor = colorForCompletions
        settings.selectedCompletionModel = selectedCompletionModel
        settings.setLanguageAllowList(languageTable.allowList)

        if (requiresSettingsNotification) {
            notifyAgentAboutSettingsChange(settings)
        }
    }

    /**
     * Reloads every pending value from the stored settings, discarding unapplied edits.
     */
    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        isAutoShowCompletionsEnabled = settings.enableCompletions
        isNextEditSuggestionsEnabled = settings.enableNextEditSuggestions
        isShowIdeCompletionsSideBySideEnabled = settings.isShowIdeCompletions
        isCompletionsToolWindowEnabled = settings.isCompletionsToolWindowEnabled
        colorForCompletions = settings.inlayTextColor
        selectedCompletionModel = settings.selectedCompletionModel
        languageTable.allowList.updateLanguages(settings.getLanguageAllowList())

        // Fall back to the first available model when the stored one is empty or unknown
        if (modelListForInlineCompletion.isNotEmpty()) {
            // For example, if the stored id is empty or missing from the list and the list's first
            // id is "a", the pending id becomes "a". isModified then reports a change until apply
            // stores it. Nothing changes when the list is empty.
            val isCurrentModelAvailable = modelListForInlineCompletion.any { it.second == selectedCompletionModel }
            if (selectedCompletionModel.isEmpty() || !isCurrentModelAvailable) {
                selectedCompletionModel = modelListForInlineCompletion.first().second
            }
        }

        isColorForCompletionsEnabled = colorForCompletions != null
    }

    /**
     * The color is left out, so a color-only change is saved without notifying the language
     * server.
     */
    private fun requiresSettingsNotification(settings: CopilotApplicationState) =
        isAutoShowCompletionsEnabled != settings.enableCompletions ||
            isNextEditSuggestionsEnabled != settings.enableNextEditSuggestions ||
            isShowIdeCompletionsSideBySideEnabled != settings.isShowIdeCompletions ||
            isCompletionsToolWindowEnabled != settings.isCompletionsToolWindowEnabled ||
            selectedCompletionModel != settings.selectedCompletionModel ||
            languageTable.allowList != settings.getLanguageAllowList()

    /**
     * Builds agent settings from the state just written and sends them to the language server,
     * then rechecks the sign-in state.
     */
    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        val agentSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
        refreshCopilotStatus()
    }

    /**
     * Reads isSignedIn before and after refreshStatus, and publishes a status only when the value
     * differs.
     */
    private fun refreshCopilotStatus() {
        val service = GitHubService.getInstance()
        val wasSignedIn = service.isSignedIn()

        service.refreshStatus()

        val isSignedIn = service.isSignedIn()
        if (wasSignedIn != isSignedIn) {
            // For example, signed in before and not after publishes NotSignedIn. The reverse
            // transition publishes Ready.
            CopilotStatusService.notifyApplication(if (wasSignedIn) CopilotStatus.NotSignedIn else CopilotStatus.Ready)
        }
    }

    private fun subscribeToFeatureFlagChanges() {
        // connect(this) ties the connection to this Disposable, so it also ends when this page is
        // disposed.
        messageBusConnection = ApplicationManager.getApplication().messageBus.connect(this)
        messageBusConnection?.subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { featureFlags ->
                val isPreviewEnabled = featureFlags.isEditorPreviewEnabled

                // This path writes the stored setting and notifies the agent directly, without
                // waiting for apply. Both the pending flag and the stored value end up false.
                if (!isPreviewEnabled && isNextEditSuggestionsEnabled) {
                    isNextEditSuggestionsEnabled = false
                    val settings = CopilotApplicationSettings.settings()
                    settings.enableNextEditSuggestions = false
                    notifyAgentAboutSettingsChange(settings)
                }

                // The listener may run off the UI thread, so the Swing rebuild is deferred to the
                // event dispatch thread.
                ApplicationManager.getApplication().invokeLater {
                    recreateConfigComponent()
                }
            },
        )
    }

    /**
     * The form is swapped only while it is attached to a parent. Otherwise the old component is
     * kept and the change shows when the form is next built.
     */
    private fun recreateConfigComponent() {
        configComponent?.let { oldComponent ->
            val parent = oldComponent.parent
            if (parent != null) {
                val newComponent = createConfigPanel()
                parent.remove(oldComponent)
                parent.add(newComponent)
                configComponent = newComponent
                parent.revalidate()
                parent.repaint()
            }
        }
    }

    /**
     * Clearing configComponent makes a later createComponent build a new panel and subscribe
     * again.
     */
    override fun dispose() {
        messageBusConnection?.disconnect()
        messageBusConnection = null
        configComponent = null
    }
}
