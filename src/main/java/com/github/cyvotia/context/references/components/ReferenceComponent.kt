/*
 * Renders one reference as a rounded chip that holds an icon, the file name and, unless read-only,
 * a close label. During construction the children are added in the order icon, name, close. A
 * click on the icon or the name opens the file in an editor. A click on close, or a failed open,
 * hands the chip to the agent or chat removal listener that referenceType selects. The icon starts
 * as the file type icon and is later swapped on the EDT for a PSI icon resolved under a read
 * action, or for a blocked icon when content exclusion covers the file.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.references.AgentReferenceRemovalListener
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.references.ChatReferenceRemovalListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The logger, the PSI manager supplier and the exclusion service are constructor defaults that
 * callers can override; the factory passes them through unchanged.
 */
abstract class ReferenceComponent(
    val virtualFile: VirtualFile,
    val project: Project,
    val referenceType: ReferenceType,
    protected val isReadOnly: Boolean = false,
    val log: Logger = GitHubLogger(ReferenceComponent::class.java),
    val psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    // Kotlin runs property initializers and init blocks in declaration order, so this label and
    // fileNameLabel must stay above init. If they moved below it, initializeComponent would see
    // them as null.
    protected val close: JLabel? = if (!isReadOnly) createCloseButton() else null
    protected val fileNameLabel = JLabel(virtualFile.name)

    init {
        // Without opacity the superclass paints no rectangular fill, so the rounded background
        // from paintComponent is not overdrawn and the corners stay transparent.
        isOpaque = false
        initializeComponent()
    }

    private fun initializeComponent() {
        // paintBorder is overridden, so this empty border is never drawn. It only supplies the
        // 5-pixel insets between the rounded outline and the children.
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        toolTipText = virtualFile.path
        // FlowLayout places children left to right in the order they are added, which is why these
        // three calls run in this order.
        setupIcon()
        setupFileNameLabel()
        setupCloseButton()
    }

    private fun setupIcon() {
        // Gives a visible icon immediately, before the coroutine below resolves the real one.
        val defaultIcon = virtualFile.fileType.icon ?: AllIcons.FileTypes.Text
        val iconLabel = JLabel(defaultIcon)
        iconLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
        iconLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        iconLabel.addOpenFileListener()
        add(iconLabel)
        // The real icon needs a read action, so it replaces the file type icon once resolved.
        CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.EDT) {
            // If no coroutine scope is available, nothing is launched and the fallback icon stays.
            val isExcluded = checkIsFileBlocked()
            val actualIcon = iconForFile(isExcluded)
            iconLabel.icon = actualIcon
        }
    }

    private fun setupFileNameLabel() {
        // Exclusion is checked once, at construction, so the grey text does not follow later
        // changes in exclusion status.
        val isFileBlocked = checkIsFileBlocked()
        fileNameLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
        fileNameLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        if (isFileBlocked) {
            fileNameLabel.foreground = Style.Colors.SECONDARY_TEXT
        }
        fileNameLabel.addOpenFileListener()
        add(fileNameLabel)
    }

    private fun setupCloseButton() {
        if (!isReadOnly && close != null) {
            add(close)
        }
    }

    private fun createCloseButton(): JLabel {
        return JLabel(CopilotIcons.CloseSmall).apply {
            addMouseListener(
                object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        handleRemovalAction()
                    }
                },
            )
        }
    }

    private fun handleRemovalAction() {
        // The when covers every ReferenceType value, so adding a new value means adding a branch
        // here.
        when (referenceType) {
            ReferenceType.AGENT -> AgentReferenceRemovalListener.onReferenceRemoval(this)
            ReferenceType.CHAT -> ChatReferenceRemovalListener.onReferenceRemoval(this)
        }
    }

    // Subclasses can override this. Blocked files return early and never touch PSI, and a file
    // with no PsiFile falls back to the text icon.
    protected open suspend fun iconForFile(isBlocked: Boolean): Icon {
        if (isBlocked) {
            return CopilotIcons.CopilotBlocked
        }
        return readAction {
            val psiFile = psiManagerProvider().findFile(virtualFile)
            psiFile?.getIcon(0) ?: AllIcons.FileTypes.Text
        }
    }

    // Looks the file up by its URI. It runs once at construction and again inside the icon
    // coroutine.
    fun checkIsFileBlocked(): Boolean {
        return contentExclusionsStatusService.isExcluded(virtualFile.uri)
    }

    // Protected, so subclasses can make their own labels open the file too.
    protected fun JLabel.addOpenFileListener() {
        this.addMouseListener(
            object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    openFileOrRemove()
                }
            },
        )
    }

    // Any exception from opening is logged, and the chip is then removed through the same path as
    // the close button.
    private fun openFileOrRemove() {
        try {
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
        } catch (e: Exception) {
            log.warn("Unable to open file: ${virtualFile.path}")
            handleRemovalAction()
        }
    }

    override fun paintComponent(g: Graphics) {
        // A copy is used so that the antialiasing hint and the colour do not leak into the
        // superclass or child painting; the superclass still receives the original g.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            paintBackground(g2d)
            super.paintComponent(g)
        } finally {
            g2d.dispose()
        }
    }

    private fun paintBackground(g2d: Graphics2D) {
        g2d.color = Style.Colors.InputArea.References.background
        val path =
            Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                // Arc width and height of 12 give corners with a 6-pixel radius.
                append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
            }
        g2d.fill(path)
    }

    override fun paintBorder(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            paintBorderPath(g2d)
        } finally {
            g2d.dispose()
        }
    }

    private fun paintBorderPath(g2d: Graphics2D) {
        g2d.color = Style.Colors.InputArea.References.border
        // Even-odd winding leaves only the ring between the outer and inner rectangles filled.
        val outerPath =
            Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
            }
        val innerPath =
            Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
                // The inner shape is inset by 1 pixel on every side. For a 100×30 chip it is 98×28
                // at (1,1), which leaves a ring 1 pixel wide.
                append(RoundRectangle2D.Float(1f, 1f, (width - 2).toFloat(), (height - 2).toFloat(), 11f, 11f), false)
            }
        outerPath.append(innerPath, false)
        g2d.fill(outerPath)
    }
}
