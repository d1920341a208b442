package com.github.cyvotia.settings.general

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.SettingsForm
import com.github.cyvotia.settings.UpdateChannel
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.util.ui.components.BorderLayoutPanel

import javax.swing.JComponent

/**
 * The General page of the Cyvotia settings: screen reader, plugin update channel and checks, and
 * the authentication provider (GitHub Enterprise URL). apply() always pushes the whole
 * configuration to the language server, so the MCP and instructions appliers call it to re-send
 * the configuration after their files changed, without a page being shown.
 */
class GeneralConfigurable : Configurable {
    private var form: SettingsForm? = null
    private var component: BorderLayoutPanel? = null

    override fun getDisplayName(): String = CopilotBundleEx.GeneralConfigurable.displayName

    override fun createComponent(): JComponent {
        val panel = component ?: BorderLayoutPanel().also { component = it }
        showForm(panel)
        return panel
    }

    override fun isModified(): Boolean {
        val form = form ?: return false
        val settings = CopilotApplicationSettings.settings()
        return form.isScreenReaderEnabled != settings.isScreenReaderEnabled ||
            form.channel != currentChannel() ||
            form.isCheckForPluginUpdatesEnabled != settings.checkForUpdate ||
            form.authenticationProvider != settings.authenticationProvider.orEmpty() ||
            form.preferredAccount != settings.preferredAccount.orEmpty()
    }

    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        var authProviderChanged = false
        form?.let { form ->
            settings.isScreenReaderEnabled = form.isScreenReaderEnabled
            settings.checkForUpdate = form.isCheckForPluginUpdatesEnabled
            authProviderChanged = form.authenticationProvider != settings.authenticationProvider.orEmpty()
            settings.authenticationProvider = form.authenticationProvider
            settings.preferredAccount = form.preferredAccount
            if (form.channel != currentChannel()) applyChannel(form.channel)
        }

        LSPManager.getInstance().notifyConfigurationChanged(EditorSettings.basedOn(settings))

        // Another GitHub host means another account, so the sign-in state is read again.
        if (authProviderChanged) GitHubService.getInstance().refreshStatus()
    }

    override fun reset() {
        val panel = component ?: return
        // The form takes its values only when built, so a reset builds it again.
        showForm(panel)
    }

    override fun disposeUIResources() {
        form = null
        component = null
    }

    private fun showForm(panel: BorderLayoutPanel) {
        val newForm = createForm(CopilotApplicationSettings.settings())
        panel.removeAll()
        panel.addToCenter(newForm)
        panel.revalidate()
        panel.repaint()
        form = newForm
    }

    private fun createForm(settings: CopilotApplicationState) = SettingsForm(
        isScreenReaderEnabled = settings.isScreenReaderEnabled,
        channel = currentChannel(),
        isCheckForPluginUpdatesEnabled = settings.checkForUpdate,
        authenticationProvider = settings.authenticationProvider.orEmpty(),
        preferredAccount = settings.preferredAccount.orEmpty(),
    )

    companion object {
        /**
         * The channel is kept as a custom plugin repository in the IDE's update settings; none of
         * the channel URLs there means Stable.
         */
        fun currentChannel(): UpdateChannel {
            val hosts = UpdateSettings.getInstance().storedPluginHosts
            return UpdateChannel.entries.firstOrNull { it.url != null && hosts.contains(it.url) } ?: UpdateChannel.Stable
        }

        private fun applyChannel(channel: UpdateChannel) {
            val hosts = UpdateSettings.getInstance().storedPluginHosts
            hosts.removeAll(UpdateChannel.entries.mapNotNull { it.url }.toSet())
            channel.url?.let { hosts.add(it) }
        }
    }
}
