package com.github.cyvotia.ui.manager

import com.intellij.openapi.application.ApplicationManager
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

class StickyScrollingManager(
    private val target: JComponent,
    private val scrollPane: JScrollPane,
    private var isAutoScrollEnabled: Boolean = true
) : ScrollingManager(scrollPane) {
    private var lastVerticalValue = 0
    private val debounceCount = 2
    private var currentDebounceCount = 0
    /**
     * While true, every resize scrolls to the bottom even when not sticky; callers turn it off
     * with setForceInitialScroll.
     */
    private var forceInitialScroll = true // Start with this enabled
    private var isSticky: Boolean = isAutoScrollEnabled
    
    // Store references to components for padding calculation
    var userMessageComponent: JComponent? = null
    var copilotMessageComponent: JComponent? = null
    private var isHandlingResize = false // Prevent recursion
    
    // Track when external scrolling occurred
    private var lastExternalScrollTime: Long = 0
    /**
     * After notifyExternalScroll, resize events within 100 ms do not auto-scroll. Since the stored
     * time starts at 0, nothing is suppressed before the first notification.
     */
    private val externalScrollSuppressionWindow = 100L // ms
    

    init {
        scrollPane.verticalScrollBar.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                e?.let {
                    val bar = scrollPane.verticalScrollBar
                    isSticky = bar.value + bar.visibleAmount >= bar.maximum
                    currentDebounceCount = 0
                }
            }
        })

        scrollPane.verticalScrollBar.addAdjustmentListener {
            // With auto-scroll off, stickiness is always cleared and only the last value is
            // tracked.
            if (!isAutoScrollEnabled) {
                // When auto-scroll is disabled, only track scroll position
                isSticky = false
                lastVerticalValue = it.value
                return@addAdjustmentListener
            }

            // Only apply sticky scroll debouncing when auto-scroll is enabled
            if (lastVerticalValue > it.value) {
                currentDebounceCount++
            } else {
                currentDebounceCount = 0
            }

            if (currentDebounceCount >= debounceCount) {
                isSticky = false
                currentDebounceCount = 0
            }

            // Check if we're at the bottom
            val scrollBar = scrollPane.verticalScrollBar
            // Reaching the bottom restores stickiness. For example, value 800 plus visible 200
            // reaches maximum 1000.
            if (scrollBar.value + scrollBar.visibleAmount >= scrollBar.maximum) {
                isSticky = true
                currentDebounceCount = 0
            }

            lastVerticalValue = it.value
        }

        // Add scroll listeners to maintain scroll position when content changes
        val scrollOnResizeListener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                // Prevent recursion and external interference
                if (isHandlingResize || shouldSuppressAutoScroll()) return
                
                try {
                    isHandlingResize = true
                    if (isSticky || forceInitialScroll) {
                        scrollToBottom()
                        
                        // Setup padding resize listener after first scroll
                        if (userMessageComponent != null && copilotMessageComponent != null) {
                            setupPaddingResizeListener()
                        }
                    }
                } finally {
                    isHandlingResize = false
                }
            }
        }
        
        // The same listener is on both components, so resizing either one triggers it.
        scrollPane.verticalScrollBar.addComponentListener(scrollOnResizeListener)
        target.addComponentListener(scrollOnResizeListener)
    }

    fun setSticky(sticky: Boolean) {
        isSticky = sticky
    }

    /**
     * Call this when external scrolling occurs
     * to prevent automatic resize scrolling
     */
    fun notifyExternalScroll() {
        lastExternalScrollTime = System.currentTimeMillis()
    }

    private fun shouldSuppressAutoScroll(): Boolean {
        val timeSinceExternalScroll = System.currentTimeMillis() - lastExternalScrollTime
        return timeSinceExternalScroll < externalScrollSuppressionWindow
    }

    fun setForceInitialScroll(force: Boolean) {
        this.forceInitialScroll = force
    }

    fun scrollUserMessageToTop() {
        ApplicationManager.getApplication().invokeLater {
            // The model clamps value to maximum minus extent, so this lands at the bottom.
            scrollPane.verticalScrollBar.value = scrollPane.verticalScrollBar.maximum
        }
    }

    /**
     * Creates a padding panel for user message scrolling
     * @param panelName Name to identify the panel for cleanup
     * @param userMessageComponent Component to calculate padding around
     * @param copilotMessageComponent Component below user message
     * @param extraPadding Additional padding to apply
     * @return The created padding panel
     */
    fun createMessagePaddingPanel(
        panelName: String = "message-padding-panel",
        userMessageComponent: JComponent,
        copilotMessageComponent: JComponent,
        extraPadding: Int = 0
    ): JPanel {
        // Store references for resize handling
        this.userMessageComponent = userMessageComponent
        this.copilotMessageComponent = copilotMessageComponent
        
        val paddingPanel = JPanel()
        paddingPanel.name = panelName
        paddingPanel.layout = BoxLayout(paddingPanel, BoxLayout.Y_AXIS)
        
        // Calculate padding to ensure user message can be scrolled to top
        val viewportHeight = scrollPane.viewport.height
        val userMessageHeight = userMessageComponent.preferredSize.height
        val copilotMessageHeight = copilotMessageComponent.preferredSize.height
        
        // For example, a 600 viewport with messages of 100 and 250 and extra 50 gives 200. The
        // result is 0 when the messages alone fill the viewport.
        val bottomPadding = maxOf(0, viewportHeight - copilotMessageHeight - userMessageHeight - extraPadding)
        
        paddingPanel.preferredSize = Dimension(1, bottomPadding)
        // Minimum and maximum equal the preferred size so BoxLayout keeps the height fixed.
        paddingPanel.minimumSize = paddingPanel.preferredSize
        paddingPanel.maximumSize = paddingPanel.preferredSize
        paddingPanel.isOpaque = false
        
        return paddingPanel
    }

    /**
     * Removes padding panels by name
     */
    fun cleanupPaddingPanels(panelName: String = "message-padding-panel") {
        // Only direct children that are JPanels with a matching name are removed.
        target.components.filterIsInstance<JPanel>()
            .filter { it.name == panelName }
            .forEach { panel ->
                target.remove(panel)
            }
        target.revalidate()
        target.repaint()
    }

    
    private fun setupPaddingResizeListener() {
        val userComponent = userMessageComponent ?: return
        val copilotComponent = copilotMessageComponent ?: return
        
        // Calculate padding to ensure user message can be scrolled to top
        val viewportHeight = scrollPane.viewport.height
        val userMessageHeight = userComponent.preferredSize.height
        val copilotMessageHeight = copilotComponent.preferredSize.height
        
        // Unlike createMessagePaddingPanel, this recomputation applies no extraPadding.
        val bottomPadding = maxOf(0, viewportHeight - userMessageHeight - copilotMessageHeight)
        
        // Update the padding panel directly
        target.components.filterIsInstance<JPanel>()
            .filter { it.name == "message-padding-panel" }
            .forEach { paddingPanel ->
                paddingPanel.preferredSize = Dimension(paddingPanel.preferredSize.width, bottomPadding)
                // Only panels using the default name are resized here, and their width is kept.
                paddingPanel.minimumSize = paddingPanel.preferredSize
                paddingPanel.maximumSize = paddingPanel.preferredSize
            }
        
        // Force layout update
        target.revalidate()
        
        // Scroll user message to top after layout
        scrollUserMessageToTop()
        
        scrollPane.revalidate()
        scrollPane.repaint()
    }
}
