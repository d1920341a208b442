/*
 * Shows a code block with a banner strip above it, feeds code updates into the block's editor
 * through a debounced flow, and adds a warning banner for code vulnerability annotations.
 * updateCode only writes to codeFlow, and the editor is changed only by the coroutine started in
 * addNotify and cancelled in removeNotify. setCodeBlockBanners records new vulnerabilities in
 * currentAnnotations and rebuilds the banner through addTopComponent, which, like
 * removeTopComponent, switches the code block's border depending on whether any banner is shown.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.message.codeblock.banner.BannerDetail
import com.github.cyvotia.chat.message.codeblock.banner.BannerType
import com.github.cyvotia.chat.message.codeblock.banner.CodeBlockBannerComponent
import com.github.cyvotia.style.Style
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import org.jdesktop.swingx.VerticalLayout

/**
 * A panel that contains a code block with optional banner components for
 * vulnerabilities or other annotations.
 * The banner components are displayed above the code block panel.
 * The code block panel displays the actual code.
 */
internal open class CodeBlockContainer(
    private val project: Project,
    code: String,
    language: String? = null,
    index: Int? = null,
) : JPanel(BorderLayout()) {
    val codeBlockPanel = CodeBlockPanel(project, code, language)
    /**
     * Grows across calls to setCodeBlockBanners and is never cleared; only its details.type values
     * are used, to skip vulnerability types already reported.
     */
    private val currentAnnotations = mutableListOf<ChatAnnotation>()
    private val bannerComponent = JPanel(VerticalLayout())
    /**
     * Holds the latest requested code; a StateFlow drops a value equal to the current one, so
     * setting the same code twice does not update the editor again.
     */
    private val codeFlow = MutableStateFlow(code)
    /**
     * Null while the panel is not in a displayed hierarchy, or when no coroutine scope was
     * available.
     */
    private var codeMonitor: Job? = null

    init {
        isOpaque = false

        add(codeBlockPanel, BorderLayout.CENTER)
        add(bannerComponent, BorderLayout.NORTH)
        // Default spacing that noTopBorder, noBottomBorder and noVerticalBorders replace.
        border = BorderFactory.createEmptyBorder(16, 6, 16, 6)
        isFocusable = true

        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent?) {
                with(codeBlockPanel.controlPanel) { isVisible = true }
                super.focusGained(e)
            }

            override fun focusLost(e: FocusEvent?) {
                // Moving focus into the control panel keeps it visible; any other focus change
                // hides it.
                val isVisible = UIUtil.isDescendingFrom(e?.oppositeComponent, codeBlockPanel.controlPanel)
                codeBlockPanel.controlPanel.isVisible = isVisible
                super.focusLost(e)
            }
        })

        DataManager.registerDataProvider(this) {
            when {
                // Yields null when the editor is not an EditorEx; the index is null when none was
                // given.
                CopilotAgentDataKeys.CODE_BLOCK_EDITOR.`is`(it) -> codeBlockPanel.codeBlock.editorTextField.editor as? EditorEx
                CopilotAgentDataKeys.CODE_BLOCK_INDEX.`is`(it) -> index
                else -> null
            }
        }
    }

    /**
     * Starts a coroutine to monitor the [codeFlow] for updates.
     */
    private fun startCodeMonitor(): Job? = CopilotPluginService.getCoroutineScope(project)?.launch {
        // Each value waits its own delay and is dropped if a newer one arrives first: "fo" then
        // "foo" 30 ms later applies only "foo", 50 ms after it arrived.
        codeFlow.debounce {
            // Empty code waits longer than non-empty code before updating.
            if (it.isEmpty()) 200.milliseconds else 50.milliseconds
        }.collect { newCode ->
            withContext(Dispatchers.EDT) {
                // Runs on the EDT because the editor is a Swing component.
                codeBlockPanel.codeBlock.editorTextField.let { editorTextField ->
                    editorTextField.text = newCode
                    // Revalidate and repaint the new text.
                    editorTextField.revalidate()
                    editorTextField.repaint()
                }
            }
        }
    }

    override fun addNotify() {
        super.addNotify()
        // An existing job that is not cancelled is kept, so repeated addNotify calls do not start
        // a second collector.
        codeMonitor?.takeIf { !it.isCancelled } ?: run {
            // Start monitoring the code flow when the panel is added to UI hierarchy.
            codeMonitor = startCodeMonitor()
        }
    }

    override fun removeNotify() {
        super.removeNotify()
        // Stops editor updates while detached; on re-adding, the new collector receives the flow's
        // current value, so the editor catches up with the latest code.
        codeMonitor?.cancel()
        codeMonitor = null
    }

    /**
     * Updates the code block with new code content.
     *
     * @param code the new code to display
     */
    fun updateCode(code: String) {
        // Only the last value within a debounce window reaches the editor.
        codeFlow.value = code
    }

    private fun addTopComponent(component: JComponent) {
        bannerComponent.add(component)
        // The banner sits directly above the code, so the block drops its own top border.
        codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorderNoTop
        revalidate()
        repaint()
    }

    fun removeTopComponent(component: JComponent) {
        bannerComponent.remove(component)
        // The full border comes back only when the last banner is gone.
        if (bannerComponent.components.isEmpty()) {
            codeBlockPanel.codeBlock.border = Style.Borders.codeBlockOuterBorder
        }
        revalidate()
        repaint()
    }

    fun noTopBorder() {
        border = Style.Borders.codeBlockOuterBorderFirst
    }

    fun noBottomBorder() {
        border = Style.Borders.codeBlockOuterBorderLast
    }

    fun noVerticalBorders() {
        border = Style.Borders.codeBlockOuterBorderNoVerticals
    }

    fun setDisposedWith(disposable: Disposable) {
        codeBlockPanel.codeBlock
    }

    /**
     * Sets the code block banners for the given annotations. This will only add banners for code vulnerabilities that are
     * not already present in the current annotations.
     *
     * @param annotations the list of chat annotations to process
     */
    fun setCodeBlockBanners(annotations: List<ChatAnnotation>) {
        // Keeps annotations of type "code_vulnerability" with details whose type is not yet
        // recorded; with type A recorded, incoming A, B, B keeps both Bs, since items in one call
        // are not checked against each other.
        val vulnerabilities = annotations.filter {
            it.type == "code_vulnerability" && it.details != null &&
                    !currentAnnotations.filter {
                        it.details != null
                    }.map {
                        it.details?.type
                    }.toList().contains(it.details!!.type)
        }

        if (vulnerabilities.isEmpty()) {
            return
        } else {
            currentAnnotations.addAll(vulnerabilities)
            // The banner is replaced by one listing only this call's vulnerabilities.
            bannerComponent.removeAll()

            addTopComponent(
                CodeBlockBannerComponent(
                    BannerType.WARNING,
                    vulnerabilitiesPlurality(vulnerabilities),
                    vulnerabilityDetails(vulnerabilities)
                )
            )
        }
    }

    private fun vulnerabilitiesPlurality(annotations: List<ChatAnnotation>): String {
        // The count is passed to the message in both cases; exactly one picks the singular text.
        return if (annotations.size == 1) {
            CopilotBundleEx.get(
                "copilot.chat.message.code.block.vulnerability.singular.text",
                annotations.size
            )
        } else {
            CopilotBundleEx.get(
                "copilot.chat.message.code.block.vulnerability.plural.text",
                annotations.size
            )
        }
    }

    private fun vulnerabilityDetails(annotations: List<ChatAnnotation>): List<BannerDetail> {
        return annotations.filter {
            it.details != null
        }.map {
            // Each kept annotation needs a non-null details.type, or the assertion throws.
            BannerDetail(it.details!!.type!!, it.details!!.description)
        }
    }
}
