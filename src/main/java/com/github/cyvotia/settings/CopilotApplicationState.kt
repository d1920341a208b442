/*
 * Holds the application-wide settings as a bean whose annotated fields are written to and read
 * from XML by the IntelliJ serializer, while the proxy password goes to the IDE password safe
 * instead. Language enablement keeps a legacy set of disabled language ids that is folded into the
 * allow-list map whenever the allow list is read, so the enable and disable helpers do a read,
 * then a modify, then a write-back. Terminal auto-approve rules start from defaults and are topped
 * up with any missing default keys on the first read while the stored rules version is below the
 * current one. Edit auto-approve rules drop blank patterns on read, replace and add. Changing the
 * completions tool window flag publishes an event on SETTINGS_TOPIC, and clone copies the state
 * field by field into a fresh instance.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.lang.agent.commands.FileSafetyRule
import com.github.cyvotia.settings.language.LanguageAllowList
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Transient
import com.intellij.util.xmlb.annotations.XCollection
import java.awt.Color
import java.util.Locale

/**
 * Field initializers are the values a setting keeps when the stored XML has no entry for it, since
 * the serializer fills in a freshly constructed instance.
 */
class CopilotApplicationState {

    @OptionTag("signinNotificationShown")
    @JvmField
    var signinNotificationShown: Boolean = false

    @OptionTag("enableCompletions")
    @JvmField
    var enableCompletions: Boolean = true

    @OptionTag("enableNextEditSuggestions")
    @JvmField
    var enableNextEditSuggestions: Boolean = false

    @OptionTag("inlineChatGutterIcon")
    @JvmField
    var inlineChatGutterIcon: Boolean = true

    /**
     * Legacy disabled-language ids; entries leave this set only through getLanguageAllowList,
     * which moves them into languageAllowList and empties it.
     */
    @XCollection(propertyElementName = "disabledLanguages", elementTypes = [String::class], style = XCollection.Style.v2)
    private val disabledLanguageIds = hashSetOf<String>()

    /**
     * Maps a language id to its enabled flag; false entries come from migrated legacy ids or from
     * disableLanguage.
     */
    @XCollection(propertyElementName = "languageAllowList", elementTypes = [String::class, Boolean::class], style = XCollection.Style.v2)
    private val languageAllowList = hashMapOf<String, Boolean>()

    /**
     * Passed into each LanguageAllowList built by getLanguageAllowList; setLanguageAllowList
     * copies only the map and leaves this flag unchanged.
     */
    @OptionTag("languageAllowListReadOnly")
    var isLanguageAllowListReadOnly = false

    @OptionTag(value = "inlayTextColor", converter = ColorConverter::class)
    @JvmField
    var inlayTextColor: Color? = null

    /**
     * Unlike the tool window flag below, a change here publishes no event; the setter only skips
     * assigning an equal value.
     */
    @OptionTag("showIdeCompletions")
    var isShowIdeCompletions: Boolean = false
        set(value) {
            if (field != value) {
                field = value
            }
        }

    /**
     * Private backing field, so code outside this class can change it only through
     * isCompletionsToolWindowEnabled, which publishes the change.
     */
    @OptionTag("enableCompletionsToolWindow")
    private var enableCompletionsToolWindow: Boolean = true

    var isCompletionsToolWindowEnabled: Boolean
        get() = enableCompletionsToolWindow
        /**
         * Gives Java callers the setter name setEnableCompletionsToolWindow instead of the default
         * derived from the property name.
         */
        @JvmName("setEnableCompletionsToolWindow")
        set(value) {
            // Publishing only on a real change means setting the same value twice sends one event,
            // delivered synchronously to subscribers on the caller's thread.
            if (enableCompletionsToolWindow != value) {
                enableCompletionsToolWindow = value
                ApplicationManager.getApplication().messageBus
                    .syncPublisher(SETTINGS_TOPIC).onEnableCompletionsToolWindowChanged(value)
            }
        }

    @OptionTag("enableScreenReader")
    @JvmField
    var enableScreenReader: Boolean = false

    var isScreenReaderEnabled: Boolean
        get() = enableScreenReader
        set(value) {
            if (enableScreenReader != value) {
                enableScreenReader = value
            }
        }

    @OptionTag("checkForUpdate")
    @JvmField
    var checkForUpdate: Boolean = true

    @OptionTag("kerberosServicePrincipal")
    @JvmField
    var kerberosServicePrincipal: String? = ""

    @OptionTag("authenticationProvider")
    @JvmField
    var authenticationProvider: String? = ""

    @OptionTag("preferredAccount")
    @JvmField
    var preferredAccount: String? = ""

    @OptionTag("fetchStrategy")
    @JvmField
    var fetchStrategy: FetchStrategy? = FetchStrategy.Auto

    /**
     * The default is the display-language name of a CopilotChatLocale picked from the JVM default
     * locale's display language, so the stored value is a language name rather than a locale code.
     */
    @OptionTag("chatNaturalLanguage")
    @JvmField
    var chatNaturalLanguage: String = CopilotChatLocale.getLocaleByDisplayLanguage(Locale.getDefault().displayLanguage).displayLanguage

    @OptionTag("selectedCompletionModel")
    @JvmField
    var selectedCompletionModel: String = ""

    @OptionTag("enableAutoScrollToBottom")
    @JvmField
    var enableAutoScrollToBottom: Boolean = true

    @OptionTag("diffMode")
    @JvmField
    var diffMode: DiffMode = DiffMode.INLINE

    @OptionTag("toolConfirmAutoApprove")
    @JvmField
    var toolConfirmAutoApprove: Boolean = false

    @OptionTag("trustToolAnnotations")
    @JvmField
    var trustToolAnnotations: Boolean = false

    @OptionTag("maxToolCallingLoop")
    @JvmField
    var maxToolCallingLoop: Int = 25

    @OptionTag("autoAcceptDelay")
    @JvmField
    var autoAcceptDelay: Int = 0

    // Terminal auto-approve state
    @OptionTag("terminalRulesVersion")
    private var terminalRulesVersion: Int = 0

    /**
     * Keys are bare command names or slash-wrapped patterns with flags after the closing slash;
     * the value says whether the command is auto-approved.
     */
    @XCollection(propertyElementName = "terminalAutoApprove", elementTypes = [String::class, Boolean::class], style = XCollection.Style.v2)
    private val terminalAutoApprove = mutableMapOf<String, Boolean>().apply {
        // Seeding the defaults here means a fresh instance, and therefore a clone before its copy
        // step, already holds every default rule.
        putAll(DEFAULT_TERMINAL_RULES)
    }

    // Edit tools auto-approve state
    @XCollection(propertyElementName = "editAutoApprove", style = XCollection.Style.v2)
    private val editAutoApprove = DEFAULT_EDIT_AUTO_APPROVE_RULES.map {
        // Each default rule is rebuilt, so this list holds its own FileSafetyRule instances rather
        // than those of the shared companion list.
        FileSafetyRule(it.pattern, it.isAutoApprove, it.description)
    }.toMutableList()

    @OptionTag("customHttpProxyEnabled")
    @JvmField
    var customHttpProxyEnabled: Boolean = false

    @OptionTag("customHttpProxyHost")
    @JvmField
    var customHttpProxyHost: String = ""

    @OptionTag("customHttpProxyPort")
    @JvmField
    var customHttpProxyPort: Int = 0

    @OptionTag("customHttpProxyAuthEnabled")
    @JvmField
    var customHttpProxyAuthEnabled: Boolean = false

    @OptionTag("customHttpProxyLogin")
    @JvmField
    var customHttpProxyLogin: String = ""

    /** Kept in the password safe, not in the settings file. */
    @get:Transient
    var customHttpProxyPassword: String
        get() = PasswordSafe.instance.getPassword(PROXY_PASSWORD_ATTRIBUTES) ?: ""
        set(value) = PasswordSafe.instance.setPassword(PROXY_PASSWORD_ATTRIBUTES, value.ifEmpty { null })

    @OptionTag("mcpRegistryUrl")
    @JvmField
    var mcpRegistryUrl: String = "https://api.mcp.github.com"

    /** User-approved model IDs for MCP sampling, persisted across sessions. */
    @XCollection(propertyElementName = "mcpSamplingAllowedModels", elementTypes = [String::class], style = XCollection.Style.v2)
    val mcpSamplingAllowedModels: MutableList<String> = mutableListOf()

    @OptionTag("enableSubAgent")
    @JvmField
    var enableSubAgent: Boolean = true

    /**
     * Returns the [LanguageAllowList] for the current state of this object.
     *
     * This object can store its (legacy) disabled languages list in one of its fields. When it
     * is retrieved by calling this method, the legacy languages list is migrated to the new
     * allow list format. Consequently, the returned allow list may provide a different set
     * of disabled languages compared to the initial state when this object was created.
     */
    fun getLanguageAllowList(): LanguageAllowList {
        // A legacy id overwrites any flag the allow list already has, so {"kotlin"} with
        // {"kotlin": true} ends as {"kotlin": false}.
        disabledLanguageIds.forEach { languageAllowList[it] = false }
        // Emptying the set makes the migration run once; later reads find nothing to move.
        disabledLanguageIds.clear()
        return LanguageAllowList(isLanguageAllowListReadOnly, languageAllowList)
    }

    /**
     * Updates the language allow list with the specified one `allowList`.
     */
    fun setLanguageAllowList(allowList: LanguageAllowList) {
        // Replaces the whole map; ids missing from allowList lose any entry they had.
        languageAllowList.clear()
        languageAllowList.putAll(allowList.asMap())
    }

    fun isEnabled(language: Language): Boolean {
        // Even this read goes through getLanguageAllowList, so it can move legacy ids into the
        // allow list.
        return getLanguageAllowList().isEnabled(language.id)
    }

    fun enableLanguage(language: Language) {
        val languageAllowList = getLanguageAllowList()
        // Writes back the list returned by enableLanguage, so the change only lands in this state
        // through setLanguageAllowList.
        setLanguageAllowList(languageAllowList.enableLanguage(language.id))
    }

    fun disableLanguage(language: Language) {
        val languageAllowList = getLanguageAllowList()
        setLanguageAllowList(languageAllowList.disableLanguage(language.id))
    }

    @Transient
    fun getTerminalAutoApproveRules(): Map<String, Boolean> {
        migrateTerminalRulesIfNeeded()
        // Migration runs before the copy, and returning a new map keeps callers' edits from
        // reaching the stored rules.
        return LinkedHashMap(terminalAutoApprove)
    }

    @Transient
    fun setTerminalAutoApproveRules(rules: Map<String, Boolean>) {
        // The rules version is left as is, so while it is still below the current one the next
        // read adds back any default the caller left out, e.g. a removed "rm" returns as false.
        terminalAutoApprove.clear()
        terminalAutoApprove.putAll(rules)
    }

    @Transient
    fun getEditAutoApproveRules(): List<FileSafetyRule> {
        // Returns a new filtered list, so blank-pattern rules are hidden from callers even if they
        // came from stored XML.
        return editAutoApprove.filter { it.pattern.isNotBlank() }
    }

    @Transient
    fun setEditAutoApproveRules(rules: List<FileSafetyRule>) {
        editAutoApprove.clear()
        // Blank patterns are dropped here too, so they never enter the stored list through this
        // setter.
        editAutoApprove.addAll(rules.filter { it.pattern.isNotBlank() })
    }

    @Transient
    fun addEditAutoApproveRule(pattern: String, autoApprove: Boolean, description: String = "") {
        // A blank pattern is ignored without error, matching the filtering on read.
        if (pattern.isBlank()) return
        val newRule = FileSafetyRule(pattern, autoApprove, description)
        // Remove existing rule with same pattern
        editAutoApprove.removeIf { it.pattern == pattern }
        // Since any older rule with the same pattern was removed first, a replaced rule moves to
        // the end of the list.
        editAutoApprove.add(newRule)
    }

    @Transient
    fun removeEditAutoApproveRule(pattern: String) {
        // Does nothing when no rule has this pattern.
        editAutoApprove.removeIf { it.pattern == pattern }
    }

    private fun migrateTerminalRulesIfNeeded() {
        // Only adds keys that are absent, so a stored {"rm": true} at version 0 keeps true while
        // the missing defaults are added as false.
        if (terminalRulesVersion < CURRENT_TERMINAL_RULES_VERSION) {
            for ((rule, defaultValue) in DEFAULT_TERMINAL_RULES) {
                if (!terminalAutoApprove.containsKey(rule)) {
                    terminalAutoApprove[rule] = defaultValue
                }
            }
            // Recording the current version stops later reads from adding back defaults the user
            // has since removed.
            terminalRulesVersion = CURRENT_TERMINAL_RULES_VERSION
        }
    }

    fun clone(): CopilotApplicationState {
        return CopilotApplicationState().also {
            it.signinNotificationShown = this.signinNotificationShown
            it.enableCompletions = this.enableCompletions
            it.enableNextEditSuggestions = this.enableNextEditSuggestions
            it.inlineChatGutterIcon = this.inlineChatGutterIcon
            // Raw collections are copied without migrating, so the clone keeps any legacy ids
            // still pending.
            it.disabledLanguageIds.addAll(this.disabledLanguageIds)
            it.languageAllowList.putAll(this.languageAllowList)
            it.isLanguageAllowListReadOnly = this.isLanguageAllowListReadOnly
            it.inlayTextColor = this.inlayTextColor
            it.isShowIdeCompletions = this.isShowIdeCompletions
            // Writes the backing field directly, so cloning publishes no tool window event.
            it.enableCompletionsToolWindow = this.enableCompletionsToolWindow
            it.enableScreenReader = this.enableScreenReader
            it.checkForUpdate = this.checkForUpdate
            it.kerberosServicePrincipal = this.kerberosServicePrincipal
            it.authenticationProvider = this.authenticationProvider
            it.preferredAccount = this.preferredAccount
            it.fetchStrategy = this.fetchStrategy
            it.chatNaturalLanguage = this.chatNaturalLanguage
            it.selectedCompletionModel = this.selectedCompletionModel
            it.enableAutoScrollToBottom = this.enableAutoScrollToBottom
            it.diffMode = this.diffMode
            it.toolConfirmAutoApprove = this.toolConfirmAutoApprove
            it.trustToolAnnotations = this.trustToolAnnotations
            it.maxToolCallingLoop = this.maxToolCallingLoop
            it.autoAcceptDelay = this.autoAcceptDelay
            // Copying the version keeps the clone from re-running the migration on rules this
            // state has already migrated.
            it.terminalRulesVersion = this.terminalRulesVersion
            // Clears the defaults seeded by the constructor so the clone holds exactly this
            // state's rules, including any removed defaults.
            it.terminalAutoApprove.clear()
            it.terminalAutoApprove.putAll(this.terminalAutoApprove)
            // Clears the seeded default edit rule before copying; a null description becomes an
            // empty string in the copy.
            it.editAutoApprove.clear()
            it.editAutoApprove.addAll(this.editAutoApprove.map { rule ->
                FileSafetyRule(rule.pattern, rule.isAutoApprove, rule.description ?: "")
            })
            it.customHttpProxyEnabled = this.customHttpProxyEnabled
            it.customHttpProxyHost = this.customHttpProxyHost
            it.customHttpProxyPort = this.customHttpProxyPort
            it.customHttpProxyAuthEnabled = this.customHttpProxyAuthEnabled
            it.customHttpProxyLogin = this.customHttpProxyLogin
            // Both instances use the same password-safe entry, so this reads the stored password
            // and writes it back to that entry.
            it.customHttpProxyPassword = this.customHttpProxyPassword
            it.mcpRegistryUrl = this.mcpRegistryUrl
            // Rebuilt rather than shared, so edits to the clone's list leave this instance's list
            // unchanged.
            it.mcpSamplingAllowedModels.clear()
            it.mcpSamplingAllowedModels.addAll(this.mcpSamplingAllowedModels)
            it.enableSubAgent = this.enableSubAgent
        }
    }

    companion object {
        /**
         * Subscribers receive onEnableCompletionsToolWindowChanged whenever the tool window flag
         * really changes.
         */
        @JvmField
        val SETTINGS_TOPIC = Topic.create("Copilot Settings", CopilotSettingsListener::class.java)

        /**
         * One credential entry for the whole application, shared by every instance of this class.
         */
        private val PROXY_PASSWORD_ATTRIBUTES = CredentialAttributes(generateServiceName("Cyvotia", "customHttpProxyPassword"))

        /**
         * Raising this makes the next read of terminal rules add any new default keys missing from
         * stored settings.
         */
        private const val CURRENT_TERMINAL_RULES_VERSION = 1

        /**
         * A false value leaves a command not auto-approved; the user's stored map may override
         * each entry.
         */
        internal val DEFAULT_TERMINAL_RULES = mapOf(
            // Common destructive commands — require confirmation by default
            "rm" to false,
            "rmdir" to false,
            "del" to false,
            "kill" to false,
            "curl" to false,
            "wget" to false,
            "eval" to false,
            "chmod" to false,
            "chown" to false,
            // PowerShell aliases that can silently remove files
            "ri" to false, // alias for Remove-Item
            "rd" to false, // alias for rmdir
            "erase" to false, // alias for del
            "/^Remove-Item\\b/i" to false, // full PowerShell removal command

            // Subshell/nested expression patterns — require confirmation (s = dotAll)
            "/\\(.+\\)/s" to false,
            "/`.+`/s" to false,
            "/\\{.+\\}/s" to false,
            // Compound command patterns — catch safe/destructive hybrids
            "/^tree\\b.*-o\\b/" to false,
            "/^sort\\b.*-(o|S)\\b/" to false,
            "/^find\\b.*-(delete|exec|execdir|fprint|fprintf|fls|ok|okdir)\\b/" to false,
        )

        /**
         * Each new instance copies these rules into its own list, so instances share only the
         * defaults, not the list itself.
         */
        @JvmField
        val DEFAULT_EDIT_AUTO_APPROVE_RULES = listOf(
            FileSafetyRule("**/.idea/**/*", false, "JetBrains settings files"),
        )
    }
}
