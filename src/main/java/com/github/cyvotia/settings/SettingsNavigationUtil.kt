package com.github.cyvotia.settings

import com.intellij.ide.DataManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import javax.swing.JComponent

/**
 * Utility for navigating to a specific settings page.
 */
object SettingsNavigationUtil {

    /**
     * Attempts to open the settings configuration page
     * @param component for the context of the editor panel
     * @param configurableToOpen the configurable page you would like to open
     */
    fun <T : Configurable> openSettingsPage(
        component: JComponent?, configurableToOpen: Class<T>
    ) {
        val dataManager = DataManager.getInstance()
        // A null component does nothing.
        component?.let {
            val dataContext = dataManager.getDataContext(component)
            // Settings is only in the data context inside an open settings dialog; otherwise this
            // returns silently.
            val settings = Settings.KEY.getData(dataContext) ?: return
            // Returns silently if no configurable of this class is registered.
            val configurable = settings.find(configurableToOpen) ?: return
            settings.select(configurable)
        }
    }
}
