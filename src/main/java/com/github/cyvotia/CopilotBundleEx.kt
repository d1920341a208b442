/*
 * Resolves localized UI strings by turning short keys into full dotted message keys and looking
 * them up through CopilotBundle. Each nested object has a get that adds its own prefix and
 * forwards to an enclosing get, so prefixes stack from the innermost object outward until
 * CopilotBundleEx.get does the lookup. Each object's vals are read together when that object is
 * first touched, and they then keep that text. Apart from the common CopilotBundle call, the
 * objects share no state.
 */
package com.github.cyvotia

object CopilotBundleEx {
    /**
     * The operator form lets callers write CopilotBundleEx["some.key"]; the key is used exactly as
     * given, with no prefix added.
     */
    operator fun get(key: String): String = CopilotBundle.get(key)

    /**
     * The spread operator passes each argument on separately; without it the whole array would
     * arrive as a single parameter. The nested objects only use the one-argument form, so a string
     * with placeholders must be fetched here with its full key.
     */
    fun get(key: String, vararg params: Any): String = CopilotBundle.get(key, *params)

    object DeviceAuth {
        // Inside this object an unqualified get resolves to this function, not the outer one, so
        // websiteLabel looks up deviceAuth.website.label.
        fun get(key: String) = CopilotBundleEx.get("deviceAuth.$key")

        // Kotlin initializes an object on first access, so all of these labels are fetched at that
        // moment and are not read again afterwards.
        val websiteLabel = get("website.label")

        val codeLabel = get("code.label")

        val copyTooltip = get("copyTooltip")

        val dialogDescription = get("dialog.description")
    }

    object ApplicationConfigurable {

        /**
         * Adds the applicationConfigurable. prefix; for example, enableCompletionsLabel reads
         * applicationConfigurable.enableCompletions.label.
         */
        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.$key")

        val generalGroup = get("general.group")

        val copilotChatGroup = get("chat.group")

        val copilotChatNaturalLanguageLabel = get("chat.natural.language.label")

        val copilotChatNaturalLanguageInformation = get("chat.natural.language.information")

        val settingsLink = get("settingLink")

        val ideProxyLink = get("ideProxyLink")

        val editorGroup = get("editor.group")

        val enableCompletionsLabel = get("enableCompletions.label")

        val enableNextEditSuggestionsLabel = get("enableNextEditSuggestions.label")

        val ideCompletionsText = get("ideCompletions.text")

        val enableCompletionsToolWindow = get("ideCompletions.enableToolWindow")

        val enableInlayTextColorLabel = get("enableInlayTextColor.label")

        val enableAutoScrollToBottomLabel = get("enableAutoScrollToBottom.label")

        val inlineCompletionModelLabel = get("inlineCompletionModel.label")

        val inlineCompletionModelLearnMore = get("inlineCompletionModel.learnMore")

        val enableInlayTextColorSettingLink = get("enableInlayTextColor.settingLink")

        val accessibilityGroup = get("accessibility.group")

        val enableScreenReaderLabel = get("enableScreenReader.label")

        val pluginGroup = get("plugin.group")

        val channelLabel = get("channel.label")

        val checkForUpdatesLabel = get("checkForUpdates.label")

        val languagesGroup = get("languages.group")

        val languagesEnabledLabel = get("languages.enabledLabel")

        val networkGroup = get("network.group")

        val kerberosLabel = get("kerberosLabel")

        val manageAccountsLink = get("manageAccountsLink")

        val authProviderLabel = get("authProviderLabel")

        val authProviderDescription = get("authProviderDescription")

        val preferredAccountLabel = get("preferredAccountLabel")

        val fetchStrategyLabel = get("fetchStrategyLabel")

        val customHttpProxyLabel = get("customHttpProxyLabel")

        val proxyHostLabel = get("proxyHostLabel")

        val proxyPortLabel = get("proxyPortLabel")

        val proxyAuthLabel = get("proxyAuthLabel")

        val proxyLoginLabel = get("proxyLoginLabel")

        val proxyPasswordLabel = get("proxyPasswordLabel")
    }

    object GeneralConfigurable {

        /**
         * This object sits beside ApplicationConfigurable rather than inside it and writes out the
         * whole prefix, so ApplicationConfigurable.get("generalConfigurable.displayName") would
         * reach the same key.
         */
        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.generalConfigurable.$key")

        val displayName = get("displayName")
    }

    object CompletionsConfigurable {

        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.completionsConfigurable.$key")

        val displayName = get("displayName")
    }

    object CopilotInstructionsConfigurable {

        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.copilotInstructionsConfigurable.$key")

        val displayName = get("displayName")
    }

    object McpConfigurable {

        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.mcpConfigurable.$key")

        val displayName = get("displayName")
    }

    object ChatConfigurable {

        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.chatConfigurable.$key")

        val displayName = get("displayName")
    }

    object NetworkConfigurable {

        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.networkConfigurable.$key")

        val displayName = get("displayName")
    }

    object KeymapConfigurable {

        fun get(key: String) = CopilotBundleEx.get("applicationConfigurable.keymapConfigurable.$key")

        val displayName = get("displayName")
    }

    object Precondition {

        /**
         * This is the root of a three-level chain: Checking.get adds checking., Panel.get adds
         * panel., and this get adds copilot.chat.precondition., so Checking.title reads
         * copilot.chat.precondition.panel.checking.title.
         */
        fun get(key: String) = CopilotBundleEx.get("copilot.chat.precondition.$key")

        object Panel {

            fun get(key: String) = Precondition.get("panel.$key")

            val retry = get("retry")

            val retrying = get("retrying")

            object Checking {

                fun get(key: String) = Panel.get("checking.$key")

                val title = get("title")

                val description = get("description")
            }
        }

        object ChatEnabled {

            fun get(key: String) = Precondition.get("chatEnabled.$key")

            val title = get("title")

            val descriptionLine1 = get("description.line1")

            val descriptionLine2 = get("description.line2")

            val descriptionLine3 = get("description.line3")

            val linkText = get("linkText")
        }

        object ChatReachable {

            /**
             * The object is named ChatReachable, but its keys live under reachability., for
             * example copilot.chat.precondition.reachability.unreachable.
             */
            fun get(key: String) = Precondition.get("reachability.$key")

            val title = get("title")

            val unreachable = get("unreachable")

            val linkText = get("linkText")
        }

        object Token {

            fun get(key: String) = Precondition.get("token.$key")

            val title = get("title")

            val description = get("description")

            val authorize = get("authorize")
        }
    }

    object Chat {

        /**
         * Precondition and InlineChat also start with copilot.chat., but each writes its own
         * longer prefix instead of going through this get.
         */
        fun get(key: String) = CopilotBundleEx.get("copilot.chat.$key")

        object Tooltip {

            fun get(key: String) = Chat.get("tooltip.$key")

            val header = get("header")

            val inlineDiffableResponseText = get("inline.diffable.response.text")
        }

        object RemoteAgent {

            /**
             * Builds on Chat.get, so authTitle reads copilot.chat.remote.agent.auth.title.
             */
            fun get(key: String) = Chat.get("remote.agent.$key")

            val authTitle = get("auth.title")

            val authDescription = get("auth.description")

            val authInstructions = get("auth.instructions")

            val authorize = get("authorize")

            val resend = get("resend")
        }

        /**
         * Although it comes after the nested objects, error belongs to Chat itself and reads
         * copilot.chat.error.
         */
        val error = get("error")
    }

    object InlineChat {

        /**
         * Writes copilot.chat.inline. directly, which gives the same keys Chat.get would give with
         * an inline. prefix; gutterIconConfigurationLabel reads
         * copilot.chat.inline.configuration.label.gutter.icon.
         */
        fun get(key: String) = CopilotBundleEx.get("copilot.chat.inline.$key")

        val intentionText = get("intention.text")

        val intentionActionText = get("intention.action.text")

        val gutterIconConfigurationLabel = get("configuration.label.gutter.icon")
    }
}
