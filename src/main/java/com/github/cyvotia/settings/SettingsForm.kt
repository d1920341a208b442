/*
 * Builds the Swing form behind the plugin's application settings page and keeps the edited values
 * in its constructor properties. The init block assembles one DialogPanel of titled groups, in
 * order: general (a link to the web settings), accessibility (macOS only), plugin updates (channel
 * dropdown and update checkbox) and authentication (provider text field with a description). Each
 * group function builds its own nested panel and places it in a horizontally filling row cell,
 * then applies the caller's lambda. The checkbox and text field are given references to these
 * properties, and the dropdown writes the chosen channel back through its change listener.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.textField
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ide.DataManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

/**
 * The constructor properties are the form's state; the defaults apply when a caller passes no
 * values.
 */
class SettingsForm(
  var isScreenReaderEnabled: Boolean = false,
  var channel: UpdateChannel = UpdateChannel.Stable,
  var isCheckForPluginUpdatesEnabled: Boolean = false,
  var authenticationProvider: String = "",
  var preferredAccount: String = ""
) : BorderLayoutPanel() {
  /**
   * Groups the display strings by section; all come from CopilotBundleEx except the link target,
   * which is a compile-time constant.
   */
  object Text {
    object General {
      val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup
      val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink
      const val SETTINGS_LINK = "https://github.com/settings/copilot"
    }

    object Accessibility {
      val LABEL = CopilotBundleEx.ApplicationConfigurable.accessibilityGroup
      val ENABLE_SCREENREADER_LABEL = CopilotBundleEx.ApplicationConfigurable.enableScreenReaderLabel
    }

    object Plugin {
      val LABEL = CopilotBundleEx.ApplicationConfigurable.pluginGroup
      val UPDATE_CHANNEL_LABEL = CopilotBundleEx.ApplicationConfigurable.channelLabel
      val CHECK_FOR_UPDATES_LABEL = CopilotBundleEx.ApplicationConfigurable.checkForUpdatesLabel
    }

    object Authentication {
      val AUTH_PROVIDER_LABEL = CopilotBundleEx.ApplicationConfigurable.authProviderLabel
      val AUTH_PROVIDER_DESCRIPTION = CopilotBundleEx.ApplicationConfigurable.authProviderDescription
    }
  }

  /**
   * Runs after the constructor properties are assigned, so the controls built here start from the
   * values passed in; for example, the dropdown preselects the given channel.
   */
  init {
    addToCenter(this.settingsPanel())
  }

  /**
   * Builds the groups into an inner container, then wraps it in an outer panel whose single row
   * cell stretches it to the full width.
   */
  private fun settingsPanel(): DialogPanel {
    val container = panelBuilder {
      generalSettingsPanel()

      // The accessibility group is only offered on macOS
      if (SystemInfo.isMac) {
        // Every group after the first gets a large top gap to separate it from the one above; the
        // general group starts flush.
        accessibilitySettingsPanel {
          gaps { large { top() } }
        }
      }

      pluginSettingsPanel {
        gaps { large { top() } }
      }

      authenticationSettingsPanel {
        gaps { large { top() } }
      }
    }

    return panelBuilder {
      row {
        cell(container) { horizontalAlignFill() }
      }
    }
  }

  /**
   * Each group function adds exactly one row to the receiver Panel, and its init lambda runs last
   * inside the cell block, so the caller's gaps are applied after the fill alignment.
   */
  private fun Panel.generalSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
    val generalSettings = panelBuilder {
      row {
        titledSeparator(Text.General.LABEL) { noGaps() }
      }
      row {
        link(Text.General.SETTINGS_LABEL, Text.General.SETTINGS_LINK) {
          gaps { medium { top() } }
        }
      }
    }
    cell(generalSettings) {
      horizontalAlignFill()
      init()
    }
  }

  private fun Panel.accessibilitySettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
    val accessibilitySettings = panelBuilder {
      row {
        titledSeparator(Text.Accessibility.LABEL) { noGaps() }
      }
      row {
        checkBox(Text.Accessibility.ENABLE_SCREENREADER_LABEL, ::isScreenReaderEnabled) { gaps { medium { top() } } }
      }
    }

    cell(accessibilitySettings) {
      horizontalAlignFill()
      init()
    }
  }

  private fun Panel.pluginSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
    val pluginSettings = panelBuilder {
      row {
        titledSeparator(Text.Plugin.LABEL) { noGaps() }
      }
      row {
        updateChannelPanel {
          gaps { small { top(add = 2) } }
        }
      }
      row {
        checkBox(Text.Plugin.CHECK_FOR_UPDATES_LABEL, ::isCheckForPluginUpdatesEnabled) {
          gaps { small { top(add = 4) } }
        }
      }
    }

    cell(pluginSettings) {
      // The gaps are cleared before init runs, so the large top gap passed by settingsPanel is the
      // only spacing left on this cell.
      noGaps()
      horizontalAlignFill()
      init()
    }
  }

  /**
   * This is an extension on Row rather than Panel because it is called inside an existing row and
   * adds a cell to it instead of a new row.
   */
  private fun Row.updateChannelPanel(init: Cell<out JComponent>.() -> Unit = {}) {
    val updateChannel = panelBuilder {
      row {
        label(Text.Plugin.UPDATE_CHANNEL_LABEL) { noGaps() }
        dropdown(UpdateChannel.entries) {
          gaps { medium { left() } }
          applyToComponent {
            // Presets the selection from the current property so the dropdown opens on the stored
            // channel.
            selectedItem = channel
            // The cast holds because the dropdown's items are exactly UpdateChannel.entries.
            onChange { channel = it.selectedItem as UpdateChannel }
          }
        }
      }
    }

    cell(updateChannel) {
      noGaps()
      init()
    }
  }

  private fun Panel.authenticationSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
    val authenticationSettings = panelBuilder {
      row {
        titledSeparator("Authentication") { noGaps() }
      }
      row {
        textField(Text.Authentication.AUTH_PROVIDER_LABEL, ::authenticationProvider) {
          gaps { small { top() } }
        }
      }
      row {
        description(Text.Authentication.AUTH_PROVIDER_DESCRIPTION) {
          gaps { small { top() } }
        }
      }
    }

    cell(authenticationSettings) {
      horizontalAlignFill()
      init()
    }
  }

  /**
   * Finds the Settings dialog through the data context of this component and switches it to the
   * requested configurable.
   */
  private fun <T : Configurable> openSettingsPage(configurableToOpen: Class<T>) {
    val context = DataManager.getInstance().getDataContext(this)
    // The !! throws a NullPointerException when the form is not hosted in a settings dialog that
    // provides Settings.KEY.
    val settings = Settings.KEY.getData(context)!!
    val configurable = settings.find(configurableToOpen)
    // A configurable class that the dialog cannot find leaves the current page selected, with no
    // error.
    if (configurable == null) return

    settings.select(configurable)
  }
}
