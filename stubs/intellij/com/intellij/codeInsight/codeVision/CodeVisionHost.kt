// Stand-in for the IntelliJ Platform: runs a project's code vision providers for its editors and shows their lenses above the lines, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision

import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingProvider
import com.intellij.codeInsight.codeVision.ui.model.CodeVisionPredefinedActionEntry
import com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.geom.Rectangle2D
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Keeps one host per project, attaches it to each project editor that has a file, and recomputes
 * lenses after an invalidate signal or after a 500 ms pause in typing. Each recompute runs the
 * providers' UI step on the EDT and their computation on one shared daemon worker, then replaces
 * the editor's previous block inlays with one inlay per line.
 */
open class CodeVisionHost(val project: Project) {
    /** A request to compute the lenses of an editor again (of all editors when [editor] is null). */
    data class LensInvalidateSignal(val editor: Editor?, val providerIds: Collection<String> = emptyList())

    /** A signal that runs its handlers when fired. */
    class Signal<T> {
        private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

        fun advise(handler: (T) -> Unit) {
            handlers.add(handler)
        }

        fun fire(value: T) {
            handlers.forEach { it(value) }
        }
    }

    val invalidateProviderSignal: Signal<LensInvalidateSignal> = Signal()

    private val editors: MutableSet<Editor> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    init {
        synchronized(INSTANCES) { INSTANCES[project] = this }
        invalidateProviderSignal.advise { signal ->
            val targets = signal.editor?.let { listOf(it) } ?: synchronized(editors) { editors.toList() }
            // The signal's providerIds are ignored here, so every enabled provider runs again for
            // each target editor; in the platform, the listed IDs limit which providers are
            // invalidated.
            targets.forEach { recompute(it) }
        }
    }

    /** Starts showing lenses in the editor and recomputing them as its document changes. */
    fun attach(editor: Editor) {
        if (!editors.add(editor)) return
        val timer = Timer(500) { recompute(editor) }.apply { isRepeats = false }
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                if (!editor.isDisposed) SwingUtilities.invokeLater { timer.restart() }
            }
        })
        installMouse(editor)
        recompute(editor)
    }

    private fun providers(): List<CodeVisionProvider<*>> = try {
        CodeVisionProvider.EP_NAME.extensionList
    } catch (t: Throwable) {
        emptyList()
    }.filter { CodeVisionGroupSettingProvider.isGroupEnabled(it.groupId) }

    /** Runs every provider: the UI part on the EDT, the computation on a worker, then shows the lenses. */
    fun recompute(editor: Editor) {
        if (editor.isDisposed) return
        SwingUtilities.invokeLater {
            if (editor.isDisposed) return@invokeLater
            val prepared = providers().map { provider ->
                @Suppress("UNCHECKED_CAST")
                val p = provider as CodeVisionProvider<Any?>
                p to runCatching { p.precomputeOnUiThread(editor) }.getOrNull()
            }
            WORKER.execute {
                val lenses = mutableListOf<Pair<TextRange, CodeVisionEntry>>()
                for ((provider, uiData) in prepared) {
                    val state = try {
                        provider.computeCodeVision(editor, uiData)
                    } catch (t: Throwable) {
                        CodeVisionState.READY_EMPTY
                    }
                    if (state is CodeVisionState.Ready) lenses += state.result
                }
                SwingUtilities.invokeLater { show(editor, lenses) }
            }
        }
    }

    private fun show(editor: Editor, lenses: List<Pair<TextRange, CodeVisionEntry>>) {
        if (editor.isDisposed) return
        editor.getUserData(LENS_INLAYS)?.forEach { it.dispose() }
        val document = editor.document
        val byLine = lenses.filter { it.first.startOffset <= document.textLength }
            .groupBy { if (document.textLength == 0) 0 else document.getLineNumber(it.first.startOffset) }
        val inlays = byLine.toSortedMap().mapNotNull { (line, entries) ->
            val offset = if (document.textLength == 0) 0 else document.getLineStartOffset(line)
            // Every lens goes into a block inlay above its line, whatever anchor its provider asks
            // for; the platform places lenses by anchor kind.
            editor.inlayModel.addBlockElement(offset, false, true, 0, LensRenderer(entries.map { it.second }, offset, document.text))
        }
        editor.putUserData(LENS_INLAYS, inlays)
    }

    private fun installMouse(editor: Editor) {
        val component = editor.contentComponent
        component.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val (entry, _) = entryAt(editor, e) ?: return
                e.consume()
                (entry as? CodeVisionPredefinedActionEntry)?.onClick(editor, e)
            }
        })
        component.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                val hit = entryAt(editor, e)
                component.cursor = if (hit?.first is CodeVisionPredefinedActionEntry) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else null
                component.toolTipText = hit?.first?.tooltip?.takeIf { it.isNotEmpty() }
            }
        })
    }

    private fun entryAt(editor: Editor, e: MouseEvent): Pair<CodeVisionEntry, Rectangle>? {
        for (inlay in editor.getUserData(LENS_INLAYS).orEmpty()) {
            val bounds = inlay.bounds ?: continue
            if (!bounds.contains(e.point)) continue
            val renderer = inlay.renderer as? LensRenderer ?: continue
            return renderer.hit(e.x - bounds.x)?.let { it to bounds }
        }
        return null
    }

    /** Paints the entries of one line, indented like the line, separated by gaps. */
    private class LensRenderer(val entries: List<CodeVisionEntry>, val lineStart: Int, text: String) : EditorCustomElementRenderer {
        private val indent: String = text.substring(lineStart).takeWhile { it == ' ' || it == '\t' }.replace("\t", "    ")
        private val spans = mutableListOf<Triple<Int, Int, CodeVisionEntry>>()

        override fun calcWidthInPixels(inlay: Inlay<*>): Int {
            val fm = inlay.editor.contentComponent.getFontMetrics(inlay.editor.contentComponent.font)
            return fm.stringWidth(indent) + entries.sumOf { fm.stringWidth(it.presentationText) + (it.icon?.iconWidth ?: 0) + 16 }
        }

        override fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight

        fun hit(x: Int): CodeVisionEntry? = spans.firstOrNull { x >= it.first && x < it.second }?.third

        override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) {
            val component = inlay.editor.contentComponent
            val font = component.font.deriveFont(component.font.size2D - 1f)
            g.font = font
            val fm = g.fontMetrics
            var x = targetRegion.x.toInt() + component.getFontMetrics(component.font).stringWidth(indent)
            val baseline = targetRegion.y.toInt() + fm.ascent + ((targetRegion.height.toInt() - fm.height) / 2).coerceAtLeast(0)
            spans.clear()
            for (entry in entries) {
                val start = x
                entry.icon?.let { icon ->
                    icon.paintIcon(component, g, x, targetRegion.y.toInt() + ((targetRegion.height - icon.iconHeight) / 2).toInt())
                    x += icon.iconWidth + 2
                }
                val color: Color? = (entry as? RichTextCodeVisionEntry)?.text?.foreColor
                g.color = color ?: Color.GRAY
                g.drawString(entry.presentationText, x, baseline)
                x += fm.stringWidth(entry.presentationText)
                spans += Triple(start - targetRegion.x.toInt(), x - targetRegion.x.toInt(), entry)
                x += 14
            }
        }
    }

    companion object {
        private val LENS_INLAYS = Key.create<List<Inlay<*>>>("CodeVisionHost.lenses")
        private val WORKER = Executors.newSingleThreadExecutor { r -> Thread(r, "Code vision").apply { isDaemon = true } }
        private val INSTANCES: MutableMap<Project, CodeVisionHost> = WeakHashMap()

        @JvmStatic
        fun getInstance(project: Project): CodeVisionHost = synchronized(INSTANCES) { INSTANCES[project] } ?: CodeVisionHost(project)

        /** Called for every editor created with a project: its lenses are computed and kept current. */
        @JvmStatic
        fun editorCreated(editor: Editor) {
            val project = editor.project ?: return
            if (editor.virtualFile == null) return
            getInstance(project).attach(editor)
        }
    }
}
