/*
 * Provides a settings page for network options: a Kerberos service principal, a fetch strategy and
 * an optional custom HTTP proxy with optional login. The public fields hold a working copy that
 * reset() fills from the stored application settings, and the widgets built by createComponent()
 * read from and write to that copy. isModified() compares the copy with the stored state field by
 * field. apply() writes the copy back and, only when something differed, sends rebuilt editor
 * settings to the language server and then rechecks sign-in status. The Swing component is built
 * once and cached.
 */
package com.github.cyvotia.settings.network

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.SettingsNavigationUtil
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.integerField
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.passwordField
import com.github.cyvotia.ui.dsl.textField
import com.intellij.openapi.options.Configurable
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.net.HttpProxyConfigurable
import javax.swing.JComponent

class NetworkConfigurable : Configurable {

    /**
     * Working copy of the eight network settings edited by the form; these defaults are
     * overwritten by reset() in init before any widget reads them.
     */
    var kerberosServicePrincipal = ""
    var fetchStrategy: FetchStrategy = FetchStrategy.Auto
    var customHttpProxyEnabled = false
    var customHttpProxyHost = ""
    var customHttpProxyPort = 0
    var customHttpProxyAuthEnabled = false
    var customHttpProxyLogin = ""
    var customHttpProxyPassword = ""

    /**
     * Built on the first createComponent() call and reused after that; also passed as the anchor
     * when navigating to another settings page.
     */
    private var component: JComponent? = null

    /**
     * Loads stored values before the UI exists, since the builder reads these fields for each
     * widget's initial state.
     */
    init {
        reset()
    }

    override fun getDisplayName(): String {
        return CopilotBundleEx.NetworkConfigurable.displayName
    }

    /**
     * Later calls return the same cached panel, so widget state survives repeated requests from
     * the settings dialog.
     */
    override fun createComponent(): JComponent {
        if (component == null) component = createMainComponent()
        return component!!
    }

    private fun createMainComponent(): JComponent {
        return com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                // Opens the IDE's own HTTP proxy page, which is separate from the custom proxy
                // below.
                link(Text.IDE_PROXY_LABEL, { openSettingsPage(HttpProxyConfigurable::class.java) }) {
                    gaps { small { top() } }
                }
            }
            row {
                customHttpProxyPanel {
                    gaps { small { top() } }
                }
            }
            row {
                label(Text.FETCH_STRATEGY_LABEL) {
                    noGaps()
                }
                // Lists every FetchStrategy entry. The selection is set before the listener is
                // attached, so that initial assignment is not reported as a user edit.
                dropdown(FetchStrategy.entries) {
                    gaps {
                        medium { top() }
                        medium { left() }
                    }
                    applyToComponent {
                        selectedItem = fetchStrategy
                        onChange { fetchStrategy = selectedItem as FetchStrategy }
                    }
                }
            }
            row {
                textField(label = Text.KERBEROS_LABEL, prop = ::kerberosServicePrincipal) {
                    gaps { small { top() } }
                }
            }
        }
    }

    /**
     * Builds the proxy section as a nested panel and places it in one cell of the receiver row;
     * the caller's init block is applied to that cell, such as the top gap passed in
     * createMainComponent().
     */
    private fun Row.customHttpProxyPanel(init: Cell<*>.() -> Unit = {}) {
        val customProxyPanel = com.github.cyvotia.ui.component.Panel.panelBuilder {
            // These are assigned in the applyToComponent blocks further down, and the proxy
            // checkbox listener reads them, so that listener relies on those assignments having
            // run before it fires.
            lateinit var hostField: JBTextField
            lateinit var portField: IntegerField
            lateinit var authCheckBox: JBCheckBox
            lateinit var loginField: JBTextField
            lateinit var passwordField: JBPasswordField
            row {
                checkBox(text = Text.CUSTOM_HTTP_PROXY_LABEL, prop = ::customHttpProxyEnabled) {
                    gaps { small { top() } }
                    applyToComponent {
                        isSelected = customHttpProxyEnabled
                        // Enablement rule: host, port and the auth checkbox follow the proxy
                        // toggle, and login and password need both the proxy and auth flags. For
                        // example, with the proxy on and auth off, the login and password fields
                        // stay disabled.
                        onChange {
                            customHttpProxyEnabled = isSelected
                            with(hostField) { isEnabled = customHttpProxyEnabled }
                            with(portField) { isEnabled = customHttpProxyEnabled }
                            with(authCheckBox) { isEnabled = customHttpProxyEnabled }
                            with(loginField) { isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled }
                            with(passwordField) { isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled }
                        }
                    }
                }
            }
            indent {
                panel {
                    row(Text.PROXY_HOST_LABEL) {
                        textField(prop = ::customHttpProxyHost) {
                            gaps { small { top() } }
                            horizontalAlignFill()
                            applyToComponent {
                                hostField = this
                                // Initial enablement mirrors the rule in the proxy checkbox
                                // listener, so a freshly built form matches the loaded settings.
                                isEnabled = customHttpProxyEnabled
                            }
                        }
                    }
                    row(Text.PROXY_PORT_LABEL) {
                        // Port input is limited to 0..65535; the default of 0 comes from the field
                        // initialiser until reset() loads the stored value.
                        integerField(min = 0, max = 65535, prop = ::customHttpProxyPort) {
                            gaps { small { top() } }
                            horizontalAlignFill()
                            applyToComponent {
                                portField = this
                                isEnabled = customHttpProxyEnabled
                            }
                        }
                    }
                }
                panel {
                    row("") {
                        checkBox(text = Text.PROXY_AUTH_LABEL, prop = ::customHttpProxyAuthEnabled) {
                            gaps { small { top() } }
                            applyToComponent {
                                authCheckBox = this
                                isSelected = customHttpProxyAuthEnabled
                                isEnabled = customHttpProxyEnabled
                                // Only login and password depend on the auth flag, so this
                                // listener leaves host and port alone.
                                onChange {
                                    customHttpProxyAuthEnabled = isSelected
                                    with(loginField) { isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled }
                                    with(passwordField) { isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled }
                                }
                            }
                        }
                    }
                    indent {
                        panel {
                            row(Text.PROXY_LOGIN_LABEL) {
                                textField(prop = ::customHttpProxyLogin) {
                                    gaps { small { top() } }
                                    horizontalAlignFill()
                                    applyToComponent {
                                        loginField = this
                                        // Starts enabled only when both flags loaded by reset()
                                        // are true.
                                        isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                                    }
                                }
                            }
                            row(Text.PROXY_PASSWORD_LABEL) {
                                passwordField(prop = ::customHttpProxyPassword) {
                                    gaps { small { top() } }
                                    horizontalAlignFill()
                                    applyToComponent {
                                        passwordField = this
                                        isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Wraps the finished sub-panel as a single cell so the caller's layout tweaks apply to the
        // whole proxy block.
        cell(customProxyPanel) { init() }
    }

    /**
     * Returns true at the first of the eight fields whose working value differs from the stored
     * one, and false only when all match.
     */
    override fun isModified(): Boolean {
        val settings = CopilotApplicationSettings.settings()
        if (kerberosServicePrincipal != settings.kerberosServicePrincipal) return true
        if (fetchStrategy != settings.fetchStrategy) return true
        if (customHttpProxyEnabled != settings.customHttpProxyEnabled) return true
        if (customHttpProxyHost != settings.customHttpProxyHost) return true
        if (customHttpProxyPort != settings.customHttpProxyPort) return true
        if (customHttpProxyAuthEnabled != settings.customHttpProxyAuthEnabled) return true
        if (customHttpProxyLogin != settings.customHttpProxyLogin) return true
        if (customHttpProxyPassword != settings.customHttpProxyPassword) return true
        return false
    }

    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        // Must be computed before the assignments below, because once the copy is written into
        // settings every comparison would be equal and no notification would be sent.
        val requiresNotification = requiresSettingsNotification(settings)
        settings.kerberosServicePrincipal = kerberosServicePrincipal
        settings.fetchStrategy = fetchStrategy
        settings.customHttpProxyEnabled = customHttpProxyEnabled
        settings.customHttpProxyHost = customHttpProxyHost
        settings.customHttpProxyPort = customHttpProxyPort
        settings.customHttpProxyAuthEnabled = customHttpProxyAuthEnabled
        settings.customHttpProxyLogin = customHttpProxyLogin
        settings.customHttpProxyPassword = customHttpProxyPassword
        // Skips the language server round trip when apply() runs without any change.
        if (requiresNotification) {
            notifyAgentAboutSettingsChange(settings)
        }
    }

    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        // A null stored principal becomes an empty string and a null fetch strategy becomes Auto;
        // the proxy fields are copied as they are.
        kerberosServicePrincipal = settings.kerberosServicePrincipal ?: ""
        fetchStrategy = settings.fetchStrategy ?: FetchStrategy.Auto
        customHttpProxyEnabled = settings.customHttpProxyEnabled
        customHttpProxyHost = settings.customHttpProxyHost
        customHttpProxyPort = settings.customHttpProxyPort
        customHttpProxyAuthEnabled = settings.customHttpProxyAuthEnabled
        customHttpProxyLogin = settings.customHttpProxyLogin
        customHttpProxyPassword = settings.customHttpProxyPassword
    }

    /**
     * Uses the same eight comparisons as isModified(), but against the state object passed in
     * rather than a freshly fetched one.
     */
    private fun requiresSettingsNotification(settings: CopilotApplicationState): Boolean {
        return kerberosServicePrincipal != settings.kerberosServicePrincipal
                || fetchStrategy != settings.fetchStrategy
                || customHttpProxyEnabled != settings.customHttpProxyEnabled
                || customHttpProxyHost != settings.customHttpProxyHost
                || customHttpProxyPort != settings.customHttpProxyPort
                || customHttpProxyAuthEnabled != settings.customHttpProxyAuthEnabled
                || customHttpProxyLogin != settings.customHttpProxyLogin
                || customHttpProxyPassword != settings.customHttpProxyPassword
    }

    /**
     * Builds the editor settings from the already updated state, so the language server receives
     * the new values, and then refreshes the sign-in status.
     */
    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        val agentSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
        refreshCopilotStatus()
    }

    /**
     * Samples the signed-in flag before and after refreshStatus() and publishes a status only when
     * it flipped: true to false reports NotSignedIn and false to true reports Ready. If the flag
     * stays the same, nothing is sent.
     */
    private fun refreshCopilotStatus() {
        val service = GitHubService.getInstance()
        val wasSignedIn = service.isSignedIn()
        service.refreshStatus()
        if (wasSignedIn != service.isSignedIn()) {
            CopilotStatusService.notifyApplication(if (wasSignedIn) CopilotStatus.NotSignedIn else CopilotStatus.Ready)
        }
    }

    /**
     * The link that calls this exists only inside the built component, so by the time it runs the
     * cached component has already been assigned.
     */
    private fun <T : Configurable> openSettingsPage(configurableToOpen: Class<T>) {
        SettingsNavigationUtil.openSettingsPage(component, configurableToOpen)
    }

    /**
     * Label strings are read from the bundle once, when this object is first accessed; all of them
     * come from the ApplicationConfigurable section even though the page title uses the
     * NetworkConfigurable section.
     */
    object Text {
        val IDE_PROXY_LABEL: String = CopilotBundleEx.ApplicationConfigurable.ideProxyLink
        val KERBEROS_LABEL: String = CopilotBundleEx.ApplicationConfigurable.kerberosLabel
        val FETCH_STRATEGY_LABEL: String = CopilotBundleEx.ApplicationConfigurable.fetchStrategyLabel
        val CUSTOM_HTTP_PROXY_LABEL: String = CopilotBundleEx.ApplicationConfigurable.customHttpProxyLabel
        val PROXY_HOST_LABEL: String = CopilotBundleEx.ApplicationConfigurable.proxyHostLabel
        val PROXY_PORT_LABEL: String = CopilotBundleEx.ApplicationConfigurable.proxyPortLabel
        val PROXY_AUTH_LABEL: String = CopilotBundleEx.ApplicationConfigurable.proxyAuthLabel
        val PROXY_LOGIN_LABEL: String = CopilotBundleEx.ApplicationConfigurable.proxyLoginLabel
        val PROXY_PASSWORD_LABEL: String = CopilotBundleEx.ApplicationConfigurable.proxyPasswordLabel
    }

}
