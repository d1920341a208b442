/*
 * Swing chip that shows one working-set file as an icon and a name inside a rounded, bordered
 * panel. At construction it asks the content-exclusion service whether the file is excluded; if it
 * is, the chip uses a blocked icon and dims the name. Clicking either label opens the file in the
 * editor. If opening throws, the chip logs a warning and publishes a removal on the working-set
 * topic, so the file leaves the set. Painting is custom: the background and the one-pixel border
 * are both filled as rounded shapes.
 */
package com.github.cyvotia.agent.workingSet

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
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

class FileInWorkingSetComponent(
	val virtualFile: VirtualFile,
	val project: Project,
	val log: Logger = GitHubLogger(FileInWorkingSetComponent::class.java),
	private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) :
	JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
	/**
	 * Resolved lazily on first use, which in init happens only for files that are not blocked.
	 */
	private val psiManagerProvider by lazy { PsiManager.getInstance(project) }

	init {
		border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

		this.toolTipText = virtualFile.path
		// The exclusion check runs once here, so the icon and text colour do not change if the
		// exclusion status changes later.
		val blocked = checkIsFileBlocked()
		val icon = iconForFile(blocked)
		val iconComponent = JLabel(icon).apply {
			border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
			cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
		}
		// Both labels get the same click handler, so clicking the icon or the name opens the file.
		addOpenFileListener(iconComponent)
		add(iconComponent)
		val fileNameComponent = JLabel(virtualFile.name).apply {
			border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
			cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
			if (blocked) foreground = Style.Colors.SECONDARY_TEXT
		}
		addOpenFileListener(fileNameComponent)
		add(fileNameComponent)
	}

	private fun iconForFile(isBlocked: Boolean): Icon =
		if (isBlocked) {
			CopilotIcons.CopilotBlocked
		} else {
			// Falls back to the plain text icon when no PSI file exists for this virtual file.
			psiManagerProvider.findFile(virtualFile)?.getIcon(0) ?: AllIcons.FileTypes.Text
		}

	fun checkIsFileBlocked(): Boolean =
		contentExclusionsStatusService.isExcluded(virtualFile.uri)

	private fun addOpenFileListener(component: JLabel) {
		component.addMouseListener(object : MouseAdapter() {
			override fun mouseClicked(e: MouseEvent?) {
				try {
					// The !! makes a null result throw, so a null is handled by the catch like any
					// other failed open.
					FileEditorManager.getInstance(project).openFile(virtualFile, true)!!
				} catch (e: Exception) {
					log.warn("Unable to open file: ${virtualFile.path}")
					// Publishing a removal lets the working set drop a file that cannot be opened.
					AgentFileInWorkingSetListener.syncWorkingSetRemoval(project, virtualFile)
				}
			}
		})
	}

	/**
	 * Fills the whole panel with a rounded rectangle with 12-pixel corner arcs and skips the
	 * default background painting. The copied Graphics is disposed in finally, so the hint and
	 * colour do not leak into other painting.
	 */
	override fun paintComponent(g: Graphics) {
		val g2d = g.create() as Graphics2D
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
		try {
			g2d.color = Style.Colors.InputArea.References.background
			val shape = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
				append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
			}
			g2d.fill(shape)
		} finally {
			g2d.dispose()
		}
	}

	override fun paintBorder(g: Graphics) {
		val g2d = g.create() as Graphics2D
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
		try {
			g2d.color = Style.Colors.InputArea.References.border
			// Even-odd winding leaves only the ring between the outer and inner rectangles
			val shape = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
				append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
				// Inset by one pixel on each side to leave a one-pixel ring. For example, a 100x30
				// panel gets a 98x28 inner rectangle starting at (1,1).
				append(RoundRectangle2D.Float(1f, 1f, width.toFloat() - 2, height.toFloat() - 2, 11f, 11f), false)
			}
			g2d.fill(shape)
		} finally {
			g2d.dispose()
		}
	}
}
