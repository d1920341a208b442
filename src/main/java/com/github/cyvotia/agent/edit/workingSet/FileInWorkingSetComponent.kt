/*
 * Renders one working-set file as a rounded chip, with an icon and file name that open the file in
 * the editor when clicked. The content-exclusion status is checked once during construction; it
 * picks the icon and greys the name, and is never re-evaluated. If opening the file throws, the
 * chip announces its own removal through the removal topic. The background and a one-pixel outline
 * are painted by hand in paintComponent and paintBorder.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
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

/**
 * Dependencies are constructor parameters with defaults, so callers can supply a different logger,
 * PSI manager source or exclusion service.
 */
class FileInWorkingSetComponent(val virtualFile: VirtualFile,
                                val project: Project,
                                val log: Logger = GitHubLogger(FileInWorkingSetComponent::class.java),
                                val psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
                                private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
  ) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {

  init {
    // The 5-pixel padding keeps the labels clear of the rounded outline drawn in paintBorder.
    border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

    toolTipText = virtualFile.path

    // Computed only once, so a later change in exclusion status leaves the icon and text colour as
    // they are.
    val isFileBlocked = checkIsFileBlocked()

    val iconLabel = JLabel(iconForFile(isFileBlocked)).apply {
      border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    addOpenFileListener(iconLabel)

    add(iconLabel)

    val filenameLabel = JLabel(virtualFile.name).apply {
      border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

      if (isFileBlocked) {
        foreground = Style.Colors.SECONDARY_TEXT
      }
    }

    addOpenFileListener(filenameLabel)

    add(filenameLabel)
  }

  private fun iconForFile(isBlocked: Boolean): Icon {
    if (isBlocked) {
      return CopilotIcons.CopilotBlocked
    }

    // Falls back to the generic text icon when PSI has no file for this virtual file.
    return psiManagerProvider().findFile(virtualFile)?.getIcon(0) ?: AllIcons.FileTypes.Text
  }

  // Public, and also called from init before either label is built.
  fun checkIsFileBlocked(): Boolean {
    return contentExclusionsStatusService.isExcluded(virtualFile.uri)
  }

  private fun addOpenFileListener(label: JLabel) {
    label.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        try {
          FileEditorManager.getInstance(project).openFile(virtualFile, true)!!
        } catch (ex: Exception) {
          log.warn("Unable to open file: ${virtualFile.path}")
          // Any exception while opening is logged, and this component is announced for removal so
          // that subscribers can drop the entry.
          EditFileInWorkingSetRemovalListener.onWorkingSetRemoval(this@FileInWorkingSetComponent)
        }
      }
    })
  }

  // Paints on a copy of the Graphics, so the antialiasing hint and colour don't leak into later
  // painting, and fills a rounded rectangle with 12-pixel arcs.
  override fun paintComponent(g: Graphics) {
    val g2d = g.create() as Graphics2D
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    try {
      g2d.color = Style.Colors.InputArea.References.background

      val border: Path2D.Float = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
        val outer = RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f)

        append(outer, false)
      }

      g2d.fill(border)
    } finally {
      g2d.dispose()
    }
  }

  override fun paintBorder(g: Graphics) {
    val g2d = g.create() as Graphics2D
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    try {
      g2d.color = Style.Colors.InputArea.References.border

      val border: Path2D.Float = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
        val outer = RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f)
        // Inset by 1 pixel on each side, so even-odd filling cancels the overlap and leaves only a
        // 1-pixel ring; for a 100x30 chip, the inner shape is 98x28 at (1,1).
        val inner = RoundRectangle2D.Float(1f, 1f, width.toFloat() - 2, height.toFloat() - 2, 11f, 11f)

        append(outer, false)
        append(inner, false)
      }

      g2d.fill(border)
    } finally {
      g2d.dispose()
    }
  }
}
