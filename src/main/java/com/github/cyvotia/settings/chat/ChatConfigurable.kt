/*
 * Backs a settings page for chat, agent and inline-chat options by keeping its own copy of each
 * value in mutable fields. The copy is loaded from CopilotApplicationSettings.settings() by
 * reset(), and the Swing panel from createComponent() edits it through property bindings and
 * change listeners. isModified() compares the copy with the stored state, and apply() writes it
 * back. Terminal and edit auto-approve rules are handled by two section objects that get the same
 * reset/isModified/apply calls. When a change the language server has to know about is applied,
 * the agent receives fresh EditorSettings and Copilot's sign-in status is refreshed.
 */
package com.github.cyvotia.settings.chat

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.policy.CopilotPolicyState
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.Panel
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.integerField
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable

import javax.swing.JCheckBox
import javax.swing.JComponent

/**
 * The IDE drives the usual Configurable cycle: createComponent builds the UI, isModified enables
 * Apply, apply saves and reset discards edits. The init block has already filled every field, so
 * the panel is created from stored values.
 */
class ChatConfigurable() : Configurable {

    /**
     * Labels and help texts for the panel. Some come from the resource bundle and the rest are
     * fixed strings.
     */
    object Text {
        val ENABLE_AUTO_SCROLL_TO_BOTTOM_LABEL =
            CopilotBundleEx.ApplicationConfigurable.enableAutoScrollToBottomLabel

        val NATURAL_LANGUAGE_LABEL = CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageLabel

        val NATURAL_LANGUAGE_INFORMATION =
            CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageInformation

        const val CHAT_GROUP = "Chat"

        const val AGENT_GROUP = "Agent"
        const val SUBAGENT_LABEL = "Subagent"
        const val ENABLE_SUBAGENT_LABEL = "Enable Subagent"
        const val ENABLE_SUBAGENT_DESCRIPTION =
            "Allows Copilot agent mode to call custom agents as subagent. Requires IDE restart to take effect."
        const val ENABLE_SUBAGENT_DISABLED_BY_ADMIN =
            "This setting is controlled by your organization's policy. Contact your administrator to enable it."

        const val DIFF_VIEW_MODE_LABEL = "Diff View Mode"

        const val TOOLS_LABEL = "Tools"
        const val TOOL_CONFIRM_AUTO_APPROVE_LABEL = "Auto-approve"
        const val TRUST_TOOL_ANNOTATIONS_LABEL = "Trust MCP Tool Annotations"
        const val TRUST_TOOL_ANNOTATIONS_DESCRIPTION =
            "If enabled, Copilot will use tool annotations to decide whether to automatically approve readonly MCP tool calls."
        const val TOOL_CONFIRM_AUTO_APPROVE_DESCRIPTION =
            "Controls whether tool use should be automatically approved."
        const val MAX_TOOL_CALLING_LOOP_LABEL = "Max Requests"
        const val MAX_TOOL_CALLING_LOOP_DESCRIPTION =
            "The maximum number of requests to allow Copilot to use per-turn in agent mode."

        const val AUTO_ACCEPT_DELAY_LABEL = "Auto-accept Delay"

        const val AUTO_ACCEPT_DELAY_DESCRIPTION =
            "Delay after which changes made by chat are automatically accepted. Values are in seconds, 0 means disabled and 100 seconds is the maximum."

        const val TERMINAL_AUTO_APPROVE_LABEL = "Terminal Auto-approve"

        const val TERMINAL_AUTO_APPROVE_DESCRIPTION =
            "A list of commands or regular expressions that control whether the run in terminal tool commands require explicit approval. This setting will override the general Auto-approve setting above for terminal commands. These will be matched against the start of a command. A regular expression can be provided by wrapping the string in / characters followed by optional flags such as i for case-insensitivity."

        const val EDIT_AUTO_APPROVE_LABEL = "Edits Auto-approve"

        /**
         * This is a raw string without trimIndent, so the indentation and line breaks are handed
         * to description() as they stand.
         */
        const val EDIT_AUTO_APPROVE_DESCRIPTION =
                """
            Controls whether edits made by chat are automatically approved. The default is to approve all edits except those made to certain files which have the potential to cause immediate unintended side-effects, such as '**/.idea/**/*'.
            Click 'Auto-approve' to automatically approve edits to matching files, unclick to always require explicit approval. The last pattern matching a given file will determine whether the edit is automatically approved.
            Notes:
            1) Glob patterns are matched literally. '*.md' matches only basenames, use '**/*.md' for recursive matches.
            2) Default rules are read-only.
        """

        const val INLINE_CHAT_GROUP = "Inline Chat"

        val INLINE_GUTTER_ICON_LABEL = CopilotBundleEx.InlineChat.gutterIconConfigurationLabel
    }

    /**
     * Holds the display language name chosen in the dropdown. It is compared directly with the
     * stored chatNaturalLanguage, and the dropdown sets it to "" if the selection is null.
     */
    private var chatNaturalLanguage = ""

    internal var isAutoScrollToBottomEnabled = true

    internal var inlineGutterIconEnabled = true

    /**
     * Edited only through the diff-mode dropdown's two labels. This default and the others below
     * are replaced by reset() during construction.
     */
    private var diffMode: DiffMode = DiffMode.INLINE

    internal var toolConfirmAutoApprove = false

    internal var trustToolAnnotations = false

    /**
     * Bound to an integer field limited to 1..100. The value 25 only applies until the init
     * block's reset() overwrites it.
     */
    internal var maxToolCallingLoop = 25

    internal var autoAcceptDelay = 0

    internal var enableSubAgent = true

    /**
     * Set when the subagent checkbox is created, so it is null until createComponent() has run.
     */
    private var subAgentCheckBox: JCheckBox? = null

    private var subAgentDescriptionLabel: JComponent? = null

    /**
     * Each section owns its own editable rule list and UI component. The outer methods pass the
     * settings object on to them instead of copying the rules into fields here.
     */
    private val terminalSection = TerminalAutoApproveSection()
    private val editSection = EditAutoApproveSection()

    /**
     * Loads stored values before any UI exists, so the property bindings in createComponent()
     * start from the saved settings and not from the defaults above.
     */
    init {
        reset()
    }

    override fun getDisplayName() = CopilotBundleEx.ChatConfigurable.displayName

    /**
     * Builds one vertical panel row by row: language, Chat, Inline Chat, Agent (subagent and
     * tools), then terminal and edit auto-approve tables. Checkbox and integer rows bind to this
     * class's properties through references. The dropdowns push their value into the fields from
     * their listeners instead.
     */
    override fun createComponent(): JComponent = Panel.panelBuilder {
        row {
            label(Text.NATURAL_LANGUAGE_LABEL) {
                noGaps()
            }
            // The items are whatever CopilotChatLocale.getLocaleNames() returns. The current field
            // value is then mapped back onto one of those names.
            dropdown(CopilotChatLocale.getLocaleNames()) {
                gaps {
                    medium {
                        left()
                    }
                }
                applyToComponent {
                    // Passing the stored name through getLocaleByDisplayLanguage and reading
                    // displayLanguage back gives a string the item list can match, even when the
                    // stored value, such as "", is not itself one of the items.
                    selectedItem = CopilotChatLocale.getLocaleByDisplayLanguage(chatNaturalLanguage).displayLanguage
                    // Writes on every change, so isModified() sees a new language at once. A null
                    // selection becomes "", which differs from any stored non-empty language.
                    onChange { chatNaturalLanguage = selectedItem?.toString() ?: "" }
                }
            }
        }

        row {
            description(Text.NATURAL_LANGUAGE_INFORMATION) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row {
            titledSeparator(Text.CHAT_GROUP) {
                gaps {
                    large {
                        top()
                    }
                }
            }
        }

        row {
            checkBox(
                Text.ENABLE_AUTO_SCROLL_TO_BOTTOM_LABEL,
                this@ChatConfigurable::isAutoScrollToBottomEnabled
            ) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row {
            label(Text.DIFF_VIEW_MODE_LABEL) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
            // The label strings here must stay identical to those in the when below and in the
            // listener. Renaming one of them breaks the mapping.
            dropdown(listOf("Copilot (Modern Inline)", "Classic (Built-in)")) {
                gaps {
                    medium {
                        left()
                    }
                }
                applyToComponent {
                    selectedItem = when (diffMode) {
                        DiffMode.INLINE -> "Copilot (Modern Inline)"
                        DiffMode.BUILT_IN -> "Classic (Built-in)"
                    }
                    addActionListener {
                        // Any item other than the inline label maps to BUILT_IN. For example,
                        // selecting "Classic (Built-in)" sets diffMode = BUILT_IN, and
                        // re-selecting "Copilot (Modern Inline)" sets it back to INLINE.
                        diffMode = if (selectedItem == "Copilot (Modern Inline)") DiffMode.INLINE else DiffMode.BUILT_IN
                    }
                }
            }
        }

        row(Text.AUTO_ACCEPT_DELAY_LABEL) {
            // Limited to 0..100 seconds. Per the description, 0 means changes are not
            // auto-accepted.
            integerField(0, 100, this@ChatConfigurable::autoAcceptDelay) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row {
            description(Text.AUTO_ACCEPT_DELAY_DESCRIPTION) {
                gaps {
                    small {
                        top()
                    }
                }
            }
        }

        row {
            titledSeparator(Text.INLINE_CHAT_GROUP) {
                gaps {
                    large {
                        top()
                    }
                }
            }
        }

        // Checked once per panel build, with a new service instance each time. When it returns
        // false the row is left out, but inlineGutterIconEnabled is still compared and applied
        // with the value reset() loaded.
        if (CachingInlineChatStatusService().isGloballyEnabled()) {
            row {
                checkBox(
                    Text.INLINE_GUTTER_ICON_LABEL,
                    this@ChatConfigurable::inlineGutterIconEnabled
                ) {
                    gaps {
                        medium {
                            top()
                        }
                    }
                }
            }
        }

        row {
            titledSeparator(Text.AGENT_GROUP) {
                gaps {
                    large {
                        top()
                    }
                }
            }
        }

        row {
            label(Text.SUBAGENT_LABEL) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        // The box stays bound to enableSubAgent even while it is disabled, so a stored true or
        // false is kept unchanged when the user cannot edit it.
        row {
            checkBox(
                Text.ENABLE_SUBAGENT_LABEL,
                this@ChatConfigurable::enableSubAgent
            ) {
                gaps {
                    medium {
                        top()
                    }
                }
                applyToComponent {
                    subAgentCheckBox = this
                    // Decided when the panel is built. A change in feature flag or policy
                    // afterwards only shows up the next time createComponent() runs.
                    isEnabled = isSubagentEnabled()
                }
            }
        }

        row {
            // The text is chosen at build time by the same check that enables the checkbox above,
            // so the two rows always agree.
            description(getSubAgentDescriptionText()) {
                gaps {
                    small {
                        top()
                    }
                }
                applyToComponent {
                    subAgentDescriptionLabel = this
                }
            }
        }

        row {
            label(Text.TOOLS_LABEL) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row(Text.MAX_TOOL_CALLING_LOOP_LABEL) {
            // Limited to 1..100. Unlike the auto-accept delay, 0 is not allowed here.
            integerField(1, 100, this@ChatConfigurable::maxToolCallingLoop) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row {
            description(Text.MAX_TOOL_CALLING_LOOP_DESCRIPTION) {
                gaps {
                    small {
                        top()
                    }
                }
            }
        }

        row {
            checkBox(
                Text.TOOL_CONFIRM_AUTO_APPROVE_LABEL,
                this@ChatConfigurable::toolConfirmAutoApprove
            ) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row {
            description(Text.TOOL_CONFIRM_AUTO_APPROVE_DESCRIPTION) {
                gaps {
                    small {
                        top()
                    }
                }
            }
        }

        row {
            checkBox(
                Text.TRUST_TOOL_ANNOTATIONS_LABEL,
                this@ChatConfigurable::trustToolAnnotations
            ) {
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }

        row {
            description(Text.TRUST_TOOL_ANNOTATIONS_DESCRIPTION) {
                gaps {
                    small {
                        top()
                    }
                }
            }
        }

        row {
            titledSeparator(Text.TERMINAL_AUTO_APPROVE_LABEL) {
                gaps {
                    large {
                        top()
                    }
                }
            }
        }

        row {
            description(Text.TERMINAL_AUTO_APPROVE_DESCRIPTION) {
                gaps {
                    small {
                        top()
                    }
                }
            }
        }

        row {
            // The section's own component is embedded as a cell, stretched to full width and given
            // a preferred height of 215.
            cell(terminalSection.component) {
                gaps {
                    medium {
                        top()
                    }
                }
                horizontalAlignFill()
                preferredSize(height = 215)
            }
        }

        row {
            titledSeparator(Text.EDIT_AUTO_APPROVE_LABEL) {
                gaps {
                    large {
                        top()
                    }
                }
            }
        }

        row {
            description(
                Text.EDIT_AUTO_APPROVE_DESCRIPTION
            ) {
                gaps {
                    small {
                        top()
                    }
                }
            }
        }

        row {
            cell(editSection.component) {
                gaps {
                    medium {
                        top()
                    }
                }
                horizontalAlignFill()
                preferredSize(height = 215)
            }
        }
    }

    /**
     * Returns true as soon as one local value differs from the stored state. The checks include
     * both sections, so a rule edit alone also enables Apply.
     */
    override fun isModified(): Boolean {
        val settings = CopilotApplicationSettings.settings()

        if (isAutoScrollToBottomEnabled != settings.enableAutoScrollToBottom)
            return true

        if (chatNaturalLanguage != settings.chatNaturalLanguage)
            return true

        if (inlineGutterIconEnabled != settings.inlineChatGutterIcon)
            return true

        if (diffMode != settings.diffMode)
            return true

        if (toolConfirmAutoApprove != settings.toolConfirmAutoApprove)
            return true

        if (trustToolAnnotations != settings.trustToolAnnotations)
            return true

        if (maxToolCallingLoop != settings.maxToolCallingLoop)
            return true

        if (autoAcceptDelay != settings.autoAcceptDelay)
            return true

        if (enableSubAgent != settings.enableSubAgent)
            return true

        if (terminalSection.isModified(settings))
            return true

        if (editSection.isModified(settings))
            return true

        return false
    }

    /**
     * The settings are written first and the agent is told afterwards, so the LSP notification is
     * built from the new values.
     */
    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        // This has to be computed before the assignments below. Once they run, the fields and the
        // settings match and the comparison could no longer see a change.
        val requiresSettingsNotification = requiresSettingsNotification(settings)

        settings.enableAutoScrollToBottom = isAutoScrollToBottomEnabled
        settings.chatNaturalLanguage = chatNaturalLanguage
        settings.inlineChatGutterIcon = inlineGutterIconEnabled
        settings.diffMode = diffMode
        settings.toolConfirmAutoApprove = toolConfirmAutoApprove
        settings.trustToolAnnotations = trustToolAnnotations
        settings.maxToolCallingLoop = maxToolCallingLoop
        settings.autoAcceptDelay = autoAcceptDelay
        settings.enableSubAgent = enableSubAgent

        // Apply terminal settings
        terminalSection.apply(settings)

        // Apply edit settings
        editSection.apply(settings)

        // Changing only auto-scroll, gutter icon, diff mode or subagent does not set
        // requiresSettingsNotification. Those changes are saved without notifying the agent unless
        // a section still reports a change.
        if (requiresSettingsNotification ||
            terminalSection.isModified(settings) ||
            editSection.isModified(settings)
        ) {
            notifyAgentAboutSettingsChange(settings)
        }
    }

    /**
     * Overwrites every local field and both sections with the stored values, throwing away unsaved
     * edits. The init block also calls it.
     */
    override fun reset() {
        val settings = CopilotApplicationSettings.settings()

        isAutoScrollToBottomEnabled = settings.enableAutoScrollToBottom
        chatNaturalLanguage = settings.chatNaturalLanguage
        inlineGutterIconEnabled = settings.inlineChatGutterIcon
        diffMode = settings.diffMode
        toolConfirmAutoApprove = settings.toolConfirmAutoApprove
        trustToolAnnotations = settings.trustToolAnnotations
        maxToolCallingLoop = settings.maxToolCallingLoop
        autoAcceptDelay = settings.autoAcceptDelay
        enableSubAgent = settings.enableSubAgent

        // Reset terminal settings
        terminalSection.reset(settings)

        // Reset edit settings
        editSection.reset(settings)
    }

    /**
     * Lists the values the language server's configuration depends on. Changes to auto-scroll,
     * gutter icon, diff mode and subagent are deliberately not part of it.
     */
    private fun requiresSettingsNotification(settings: CopilotApplicationState) =
        chatNaturalLanguage != settings.chatNaturalLanguage
                || toolConfirmAutoApprove != settings.toolConfirmAutoApprove
                || trustToolAnnotations != settings.trustToolAnnotations
                || maxToolCallingLoop != settings.maxToolCallingLoop
                || autoAcceptDelay != settings.autoAcceptDelay
                || terminalSection.isModified(settings)
                || editSection.isModified(settings)

    /**
     * Sends an EditorSettings snapshot built from the just-updated state to the LSP manager, then
     * checks whether the sign-in state moved.
     */
    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        LSPManager.getInstance()
            .notifyConfigurationChanged(EditorSettings.basedOn(settings))

        refreshCopilotStatus()
    }

    /**
     * The sign-in flag is taken before and after refreshStatus(), and an application-wide status
     * is sent only when the two differ.
     */
    private fun refreshCopilotStatus() {
        val service = GitHubService.getInstance()

        val wasSignedIn = service.isSignedIn()
        service.refreshStatus()
        // For example, wasSignedIn = true and then false after the refresh gives NotSignedIn.
        // false then true gives Ready. An unchanged flag sends nothing.
        if (wasSignedIn != service.isSignedIn()) {
            CopilotStatusService.notifyApplication(
                if (wasSignedIn) CopilotStatus.NotSignedIn else CopilotStatus.Ready
            )
        }
    }

    /**
     * The feature flag and the policy must both allow it. If either is off, the checkbox is
     * disabled.
     */
    private fun isSubagentEnabled(): Boolean {
        return FeatureFlagManager.isEditorPreviewEnabled && CopilotPolicyState.isSubagentEnabled
    }

    /**
     * Returns the administrator-policy text whenever isSubagentEnabled() is false, including when
     * only the feature flag is off.
     */
    private fun getSubAgentDescriptionText(): String {
        return if (!isSubagentEnabled()) Text.ENABLE_SUBAGENT_DISABLED_BY_ADMIN
        else Text.ENABLE_SUBAGENT_DESCRIPTION
    }
}
