/*
 * A combo box listing chat modes that keeps its selection in step with a shared current-mode
 * holder. Its items come from the feature flags, read once at construction and again whenever a
 * flags message arrives on the application bus. When the popup closes on a different mode, the
 * change is published on the project bus as a new/old pair; the holder itself is not written here.
 * The flag subscription and the holder listener are tied to addNotify and removeNotify, so they
 * are active only while the component is shown.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.PopupMenuListenerAdapter
import com.intellij.util.getApplication
import com.intellij.util.messages.MessageBusConnection
import java.awt.Dimension
import javax.swing.event.PopupMenuEvent

@Deprecated(
    message = "Use com.github.cyvotia.agent.chatMode.component.ChatModeComboBox instead",
    replaceWith = ReplaceWith("com.github.cyvotia.agent.chatMode.component.ChatModeComboBox")
)
class ChatModeComboBox(private val currentChatModeHolder: CurrentChatModeHolder) : ComboBox<ChatMode>(), 
    CurrentChatModeChangeListener {
    
    constructor(project: Project) : this(project.service<CurrentChatModeHolder>())
    
    /**
     * Every read goes to the holder, so currentMode always reflects the holder's latest mode
     * rather than a cached copy.
     */
    private val currentMode: ChatMode by currentChatModeHolder::mode
    
    /**
     * Placeholder until init replaces it with the flag-derived list.
     */
    private var allItems: List<ChatMode> = listOf(ChatMode.Ask, ChatMode.Edit)

    private var featureFlagsConnection: MessageBusConnection? = null

    init {
        isOpaque = false
        addPopupMenuListener(object : PopupMenuListenerAdapter() {
            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {
                val newMode = selectedItem as ChatMode
                // Closing the popup without picking a different mode publishes nothing.
                if (newMode == currentMode) return
                val oldMode = currentMode

                val dataContext = DataManager.getInstance().getDataContext(this@ChatModeComboBox)
                // Without a project in the data context, the user's choice is not published.
                val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return

                project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC)
                    .onChatModeChanged(DefaultChatModeChangeEvent(newMode, oldMode))
            }
        })

        // Because this runs in init, featureFlagsConnection is already set at the first addNotify,
        // so addNotify resubscribes only after a removeNotify.
        subscribeToFeatureFlagChanges()

        allItems = getItems()
        allItems.forEach(this::addItem)
        updateSelectedItem()
    }
    
    private fun subscribeToFeatureFlagChanges() {
        // The connection is disconnected when this component leaves the UI, and at the latest with
        // the plugin service.
        val connection = getApplication().messageBus.connect(CopilotPluginService.getInstance())
        featureFlagsConnection = connection
        connection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { featureFlags ->
            val isAgentModeEnabled = featureFlags.isAgentModeEnabled
            val isAgentAsDefault = featureFlags.isAgentAsDefault
            val expectedAllItems = getItems(isAgentModeEnabled, isAgentAsDefault)
            // Item changes are routed through runInEdt so the Swing model is only touched on the
            // event dispatch thread.
            runInEdt { updateItems(expectedAllItems) }
        })
    }

    private fun updateItems(expectedAllItems: List<ChatMode>) {
        // The comparison is order-sensitive: [Ask, Agent, Edit] versus [Agent, Ask, Edit] differ
        // at index 0, so a change in the default mode alone still triggers a rebuild.
        val shouldUpdate = allItems.size != expectedAllItems.size || allItems.zip(expectedAllItems).any { (a, b) -> a != b }
        if (shouldUpdate) {
            removeAllItems()
            allItems = expectedAllItems
            expectedAllItems.forEach(this::addItem)
            updateSelectedItem()
        }
    }

    private fun getItems(): List<ChatMode> {
        // Missing flags count as false, which yields [Ask, Edit].
        val isAgentModeEnabled = FeatureFlagManager.featureFlags?.isAgentModeEnabled ?: false
        val isAgentAsDefault = FeatureFlagManager.featureFlags?.isAgentAsDefault ?: false
        return getItems(isAgentModeEnabled, isAgentAsDefault)
    }

    /**
     * Example: agent enabled and agent as default gives [Agent, Ask, Edit]; agent enabled but not
     * default gives [Ask, Agent, Edit].
     */
    private fun getItems(isAgentModeEnabled: Boolean, isAgentAsDefault: Boolean): List<ChatMode> {
        return if (isAgentModeEnabled) {
            if (isAgentAsDefault) {
                listOf(ChatMode.Agent, ChatMode.Ask, ChatMode.Edit)
            } else {
                listOf(ChatMode.Ask, ChatMode.Agent, ChatMode.Edit)
            }
        } else {
            listOf(ChatMode.Ask, ChatMode.Edit)
        }
    }
    
    private fun updateSelectedItem() {
        // If the holder's mode is no longer offered, for example Agent after the agent flag turns
        // off, the first item is shown instead, and the holder keeps its own mode.
        selectedItem = if (!allItems.contains(currentMode)) allItems.first() else currentMode
    }
    
    override fun addNotify() {
        super.addNotify()
        if (featureFlagsConnection == null) {
            // Flag changes made while this component was off the UI were not received.
            subscribeToFeatureFlagChanges()
            updateItems(getItems())
        }
        selectedItem = currentMode
        currentChatModeHolder.registerModeChangedListener(this)
    }
    
    override fun removeNotify() {
        super.removeNotify()
        featureFlagsConnection?.disconnect()
        featureFlagsConnection = null
        currentChatModeHolder.unregisterModeChangedListener(this)
    }
    
    override fun getPreferredSize(): Dimension {
        val height = super.getPreferredSize().height
        // Calculate the maximum width needed for any item
        val maxItemWidth = allItems.maxOfOrNull { 
            // Width is the mode name plus four dots of padding; with no items it falls back to the
            // current width.
            getFontMetrics(font).stringWidth(it.name + "....") 
        } ?: width
        
        // Add space for the combo box arrow
        val horizontalMargin = getComponent(0).preferredSize.width
        
        return Dimension(maxItemWidth + horizontalMargin, height)
    }
    
    override fun onCurrentChatModeChanged(newMode: ChatMode) {
        // The holder's callback thread is not known here, so the reselection is deferred to the
        // event dispatch thread.
        runInEdt { updateSelectedItem() }
    }
}
