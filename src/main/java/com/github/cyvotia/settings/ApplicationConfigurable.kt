/*
 * Builds a navigation-only settings page: a description, a titled separator, and one link per
 * category that opens that category's own settings page through SettingsNavigationUtil. The Swing
 * panel is built lazily on the first createComponent call and cached in a field. The link handlers
 * read that same field as the navigation anchor. The page holds no settings of its own, so
 * isModified, apply and reset do no work.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.settings.chat.ChatConfigurable
import com.github.cyvotia.settings.completions.CompletionsConfigurable
import com.github.cyvotia.settings.customization.CustomizationConfigurable
import com.github.cyvotia.settings.general.GeneralConfigurable
import com.github.cyvotia.settings.keymap.KeymapConfigurable
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.settings.network.NetworkConfigurable
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable

import javax.swing.JComponent

// Main application configurable that serves as a parent page for category navigation
class ApplicationConfigurable : Configurable {

    // Text constants for the application configurable page
    object Text {
        const val DESCRIPTION =
            "Configure GitHub Copilot settings. Choose a category below to customize your experience."
        const val CATEGORIES_SECTION = "Settings Categories"
    }

    /**
     * Holds the cached root panel. It stays null until the first createComponent call, and every
     * later call returns the same instance. Each link's click handler also passes it to
     * SettingsNavigationUtil.
     */
    private var component: JComponent? = null

    override fun getDisplayName(): String = CopilotBundle.get("applicationConfigurable.displayName")

    /**
     * The null check makes the build happen once per instance. The !! cannot fail because the
     * field was either already set or assigned on the line above.
     */
    override fun createComponent(): JComponent {
        if (component == null) {
            component = createMainComponent()
        }
        return component!!
    }

    /**
     * Rows appear top to bottom in the order they are declared. To add a category, add another
     * link row here.
     */
    private fun createMainComponent(): JComponent {
        return com.github.cyvotia.ui.component.Panel.panelBuilder {
            // Description
            row {
                description(Text.DESCRIPTION) {
                    gaps {
                        medium { bottom() }
                    }
                }
            }

            // Categories section header
            row {
                titledSeparator(Text.CATEGORIES_SECTION) {
                    gaps {
                        medium { top() }
                        small { bottom() }
                    }
                }
            }

            // Navigation links
            row {
                link(CopilotBundleEx.GeneralConfigurable.displayName, {
                    // Open GeneralConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, GeneralConfigurable::class.java)
                }) {
                    // Each link row gets the same small top gap, which spaces the links evenly
                    // under the separator.
                    gaps { small { top() } }
                }
            }

            row {
                link(CopilotBundleEx.ChatConfigurable.displayName, {
                    // Open ChatConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, ChatConfigurable::class.java)
                }) {
                    gaps { small { top() } }
                }
            }

            row {
                link(CopilotBundleEx.CompletionsConfigurable.displayName, {
                    // Open CompletionsConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, CompletionsConfigurable::class.java)
                }) {
                    gaps { small { top() } }
                }
            }

            row {
                link(CopilotBundleEx.CopilotInstructionsConfigurable.displayName, {
                    // Open CustomizationConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, CustomizationConfigurable::class.java)
                }) {
                    gaps { small { top() } }
                }
            }

            row {
                link(CopilotBundleEx.KeymapConfigurable.displayName, {
                    // Open KeymapConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, KeymapConfigurable::class.java)
                }) {
                    gaps { small { top() } }
                }
            }

            row {
                link(CopilotBundleEx.McpConfigurable.displayName, {
                    // Open McpConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, McpConfigurable::class.java)
                }) {
                    gaps { small { top() } }
                }
            }

            row {
                link(CopilotBundleEx.NetworkConfigurable.displayName, {
                    // Open NetworkConfigurable settings page
                    SettingsNavigationUtil.openSettingsPage(component, NetworkConfigurable::class.java)
                }) {
                    gaps { small { top() } }
                }
            }
        }
    }

    /**
     * Always returning false tells the settings dialog that this page never has pending changes.
     */
    override fun isModified(): Boolean {
        // No settings to modify on this page
        return false
    }

    override fun apply() {
        // No settings to apply on this page
    }

    override fun reset() {
        // No settings to reset on this page
    }
}
