/*
 * Shows the agent's context as a wrapping row of chips: an attach button first, an optional chip
 * for the editor's current file second, then one chip per added file reference. Files arrive from
 * the constructor list, from the attach button's popup, and from project-filtered addition and
 * removal listeners. `fileComponents` is the single record of added references, and
 * `files`/`fileUris` are read from it. The current-file chip is kept apart in
 * `currentFileComponent`, so clearing references never removes it. `updateReferenceComponents`
 * must be called when the model changes so image chips can reflect vision support.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.github.cyvotia.agent.references.AgentReferenceRemovalListener
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getChatCopilotModelByModelFamily
import com.github.cyvotia.context.ContextPopup
import com.github.cyvotia.context.references.components.CurrentFileReferenceComponent
import com.github.cyvotia.context.references.components.ImageReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponentFactory
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.WrapLayout

import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke

/**
 * Builds its child list in the order button, then initial references, then the current file
 * inserted at index 1, so the current-file chip always sits right after the button.
 */
class CopilotAgentContextPanel(
    project: Project,
    files: List<VirtualFile> = emptyList(),
    private val copilotModelService: CopilotModelService = CopilotModelService(),
) : JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)) {

    /**
     * Keyed by the file object, but duplicate checks and removals match on URL, so two objects for
     * the same URL count as one reference.
     */
    private val fileComponents = mutableMapOf<VirtualFile, JComponent>()


    /**
     * Null whenever no valid, non-excluded file is open; kept out of `fileComponents`, so it is
     * never part of `files` or `fileUris`.
     */
    private var currentFileComponent: CurrentFileReferenceComponent? = null

    private val addContextAction: DumbAwareAction = object : DumbAwareAction(
        "",
        "Add context…",
        CopilotIcons.Attach,
    ) {
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

        override fun actionPerformed(e: AnActionEvent) {
            // The URI supplier is a lambda, so the popup reads the references as they are when it
            // asks, not as they were when it opened; non-file picks are ignored.
            val popup = ContextPopup(
                project,
                { item ->
                    when (item) {
                        is VirtualFile -> addReference(project, item)
                    }
                },
                { fileUris }
            )
            popup.show(this@CopilotAgentContextPanel)
        }
    }

    /**
     * Draws its own hover background and centred icon instead of the stock button painting, and
     * can be triggered from the keyboard.
     */
    private val addContextButton: ActionButtonWithText = object : ActionButtonWithText(
        addContextAction,
        addContextAction.templatePresentation.clone(),
        "unknown",
        ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE,
    ) {
        private val hoverBg = JBUI.CurrentTheme.ActionButton.hoverBackground()
        private var hovering = false

        init {
            isFocusable = true
            // ENTER runs the same `click()` as a mouse press, so the focused button opens the
            // popup.
            inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
            actionMap.put("executeAction", object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    click()
                }
            })
            border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
            addMouseListener(object : MouseAdapter() {
                override fun mouseEntered(e: MouseEvent) {
                    hovering = true
                    repaint()
                }

                override fun mouseExited(e: MouseEvent) {
                    hovering = false
                    repaint()
                }
            })
        }

        override fun paintComponent(g: java.awt.Graphics) {
            if (hovering) {
                val g2 = g.create() as java.awt.Graphics2D
                try {
                    g2.setRenderingHint(
                        java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON,
                    )
                    g2.color = hoverBg
                    val arc = 12f
                    // Fills half a pixel past every edge with a 12px corner arc, so the rounded
                    // background has no gap at the component border.
                    g2.fill(
                        java.awt.geom.RoundRectangle2D.Float(
                            -0.5f,
                            -0.5f,
                            (width + 1).toFloat(),
                            (height + 1).toFloat(),
                            arc,
                            arc,
                        ),
                    )
                } finally {
                    g2.dispose()
                }
            }
            val icon = presentation.icon ?: return
            // Centres the icon: a 24px-wide button with a 16px icon gives x = (24 - 16) / 2 = 4.
            val x = (width - icon.iconWidth) / 2
            val y = (height - icon.iconHeight) / 2
            icon.paintIcon(this, g, x, y)
        }
    }

    init {
        border = BorderFactory.createEmptyBorder(1, 1, 1, 1)
        alignmentX = Component.LEFT_ALIGNMENT
        // Index 0 keeps the attach button ahead of every chip added later.
        add(addContextButton, 0)
        initComponents(project, files)
        updateCurrentFile(project)
        isVisible = true

        // Removals for any other project are ignored.
        AgentReferenceRemovalListener.register { component ->
            if (component.project == project) removeReference(component.virtualFile)
        }
        // Like removals, additions for another project are ignored; additions go through
        // `addReference`, so duplicates by URL are dropped.
        AgentReferenceAdditionListener.register { projectInside, virtualFile ->
            if (projectInside == project) addReference(project, virtualFile)
        }
    }

    val files: List<VirtualFile>
        get() = fileComponents.keys.toList()

    /**
     * Uses the same `uri` extension the popup compares against, so files already referenced can be
     * recognised there.
     */
    val fileUris: Set<String>
        get() = fileComponents.keys.map { it.uri }.toSet()

    /**
     * False both when there is no current-file chip and when the chip reports its file as hidden.
     */
    val isCurrentFileShown: Boolean
        get() = currentFileComponent?.isFileVisible() ?: false

    private fun initComponents(project: Project, files: List<VirtualFile>) {
        files.forEach { virtualFile ->
            val fileComponent = ReferenceComponentFactory.create(virtualFile, project, ReferenceType.AGENT)
            fileComponents[virtualFile] = fileComponent
            add(fileComponent)
        }
    }

    /**
     * Vision support decides what image chips show. BYOK models are looked up by id and provider,
     * built-in ones by model family, and a null selection means no model, so images count as
     * unsupported.
     */
    fun updateReferenceComponents(selectedModel: ModelId?) {
        val copilotModel: CopilotModel? = when (selectedModel) {
            is ModelId.BYOK -> BYOKModelService().getBYOKRegisteredCopilotModel(selectedModel.id, selectedModel.providerName)
            is ModelId.BuiltIn -> copilotModelService.getChatCopilotModelByModelFamily(selectedModel.model)
            else -> null
        }
        val modelSupportsImages = copilotModel?.supportsVision() ?: false

        // Walks every child of the panel, not just `fileComponents`, so an image chip for the
        // current file is updated too.
        for (component in components) {
            if (component is ImageReferenceComponent) {
                component.setModelSupportsImages(modelSupportsImages, copilotModel?.toString())
            }
        }
    }

    fun updateCurrentFile(project: Project) {
        // Finding the current file runs on a pooled thread; every change to Swing children is then
        // posted to the EDT through `invokeLater`.
        ApplicationManager.getApplication().executeOnPooledThread {
            val actualCurrentFile = FileUtil.getCurrentFile(project)

            val shouldShowCurrentFile = actualCurrentFile != null &&
                actualCurrentFile.isValid &&
                !FileUtil.isExcludedFile(actualCurrentFile)

            invokeLater {
                // No file, an invalid one, or an excluded one removes any existing current-file
                // chip and stops there.
                if (!shouldShowCurrentFile) {
                    currentFileComponent?.let {
                        remove(it)
                        currentFileComponent = null
                    }
                    isVisible = fileComponents.isNotEmpty()
                    revalidate()
                    repaint()
                    return@invokeLater
                }

                // A chip for a different URL is dropped, so the step below builds a new one; a
                // chip for the same URL is kept as it is.
                currentFileComponent?.let { component ->
                    if (component.virtualFile.getUrl() != actualCurrentFile!!.getUrl()) {
                        remove(component)
                        currentFileComponent = null
                    }
                }
                // Only runs the factory when no chip survived. The `true` argument asks for the
                // current-file variant, which is inserted at index 1, right after the button.
                currentFileComponent ?: (ReferenceComponentFactory.create(
                    actualCurrentFile!!,
                    project,
                    ReferenceType.AGENT,
                    true,
                ) as CurrentFileReferenceComponent).also {
                    currentFileComponent = it
                    add(it, 1)
                }


                isVisible = true
                revalidate()
                repaint()
            }
        }
    }

    fun addReference(project: Project, file: VirtualFile) {
        // Returns early when any reference already has this URL, so adding the same file twice
        // leaves one chip.
        if (fileComponents.keys.any { it.getUrl() == file.getUrl() }) return

        val component = ReferenceComponentFactory.create(file, project, ReferenceType.AGENT)
        fileComponents[file] = component

        add(component)

        isVisible = true
        revalidate()
        repaint()
    }

    fun removeReference(file: VirtualFile) {
        // Looks up the stored key by URL, so a different object for the same file still removes
        // the chip; an unknown file does nothing.
        val fileToRemove = fileComponents.keys.firstOrNull { it.getUrl() == file.getUrl() } ?: return
        val component = fileComponents.remove(fileToRemove)!!
        remove(component)

        isVisible = fileComponents.isNotEmpty() || currentFileComponent != null

        revalidate()
        repaint()
    }

    /**
     * Clears only added references; the current-file chip and the attach button stay in place.
     */
    fun removeAllReferences() {
        for (component in fileComponents.values) {
            remove(component)
        }
        fileComponents.clear()

        isVisible = fileComponents.isNotEmpty() || currentFileComponent != null

        revalidate()
        repaint()
    }

    // The panel always stays visible, whatever flag is requested.
    override fun setVisible(aFlag: Boolean) {
        super.setVisible(true)
    }
}
