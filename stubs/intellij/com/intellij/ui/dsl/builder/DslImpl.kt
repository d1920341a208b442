// Stand-in for the IntelliJ Platform: the implementation behind panel {}: panels are GridBag layouts of rows, rows are GridBag layouts of cells, written from the plug-in's call sites.
package com.intellij.ui.dsl.builder

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridBagLayoutInfo
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import javax.swing.text.html.HTMLEditorKit

/** Shared by a panel {} and its nested panels: where validations and width groups go. */
internal class DslContext(val dialogPanel: DialogPanel) {
    /**
     * Width groups are collected across the whole panel {} tree, since nested panels share this
     * context.
     */
    private val widthGroups = LinkedHashMap<String, MutableList<JComponent>>()

    fun addToWidthGroup(group: String, component: JComponent) {
        widthGroups.getOrPut(group) { mutableListOf() }.add(component)
    }

    fun applyWidthGroups() {
        for (components in widthGroups.values) {
            val width = components.maxOfOrNull { it.preferredSize.width } ?: continue
            for (c in components) {
                val height = c.preferredSize.height
                // A group's width is fixed here only once, after panel {} has built its rows. A
                // member whose content grows later keeps this width, whereas the platform applies
                // width groups at each layout.
                c.preferredSize = Dimension(width, height)
                c.minimumSize = Dimension(width, c.minimumSize.height)
            }
        }
    }
}

private val DEFAULT_CELL_GAPS = UnscaledGaps(2, 0, 2, 0)
private const val CELL_HORIZONTAL_GAP = 6
private const val LABEL_GAP = 6
private const val INDENT = 20

internal class CellImpl<T : JComponent>(
    private val context: DslContext,
    private val row: RowImpl,
    override val component: T,
) : Cell<T> {
    var alignX: AlignX = AlignX.LEFT
    var alignY: AlignY = AlignY.CENTER
    var resizable = false
    var customGaps: UnscaledGaps? = null

    override fun align(align: Align): Cell<T> {
        when (align) {
            is AlignX -> alignX = align
            is AlignY -> alignY = align
            is AlignBoth -> {
                alignX = align.x
                alignY = align.y
            }
        }
        return this
    }

    override fun resizableColumn(): Cell<T> {
        resizable = true
        return this
    }

    override fun applyToComponent(task: T.() -> Unit): Cell<T> {
        component.task()
        return this
    }

    override fun customize(customGaps: UnscaledGaps): Cell<T> {
        this.customGaps = customGaps
        return this
    }

    override fun label(label: String): Cell<T> {
        val jLabel = JLabel(label)
        jLabel.labelFor = component
        row.insertBefore(this, jLabel)
        return this
    }

    override fun enabled(isEnabled: Boolean): Cell<T> {
        // Only the component changes here. A label put in front by label() and a comment below
        // keep their state, unlike the platform's cell, which enables or disables its label and
        // comment along with the component.
        component.isEnabled = isEnabled
        return this
    }

    override fun visible(isVisible: Boolean): Cell<T> {
        // Hiding the component here leaves its label from label() and its comment below still
        // shown, unlike the platform's cell, which hides its label and comment with it.
        component.isVisible = isVisible
        return this
    }

    override fun widthGroup(group: String): Cell<T> {
        context.addToWidthGroup(group, component)
        return this
    }

    override fun comment(comment: String?): Cell<T> {
        // Null leaves an earlier comment in place, and a second call adds a pane that build()
        // never shows, because build() takes the first comment for the cell. The platform's cell
        // instead replaces its comment, or removes it on null.
        if (comment != null) row.addCommentBelow(this, comment)
        return this
    }

    override fun onChanged(listener: (component: T) -> Unit): Cell<T> {
        val c = component
        when (c) {
            is JTextComponent -> c.document.addDocumentListener(object : DocumentAdapter() {
                override fun textChanged(e: DocumentEvent) = listener(c)
            })
            is JToggleButton -> c.addItemListener { listener(c) }
            is AbstractButton -> c.addActionListener { listener(c) }
            is JComboBox<*> -> c.addItemListener { if (it.stateChange == ItemEvent.SELECTED) listener(c) }
            else -> c.addPropertyChangeListener { listener(c) }
        }
        return this
    }

    override fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> {
        val c = component
        context.dialogPanel.registerValidationOnApply { ValidationInfoBuilder(c).callback(c) }
        return this
    }
}

internal class RowImpl(private val context: DslContext, val rowLabel: JLabel?) : Row {
    val cells = mutableListOf<CellImpl<*>>()
    private val comments = mutableListOf<Pair<CellImpl<*>, JComponent>>()
    var resizable = false
    val rowPanel: JPanel = JPanel(DslGridBagLayout()).apply { isOpaque = false }

    private fun <T : JComponent> add(component: T): CellImpl<T> {
        val cell = CellImpl(context, this, component)
        cells.add(cell)
        return cell
    }

    fun insertBefore(cell: CellImpl<*>, component: JComponent) {
        val index = cells.indexOf(cell).coerceAtLeast(0)
        cells.add(index, CellImpl(context, this, component))
    }

    fun addCommentBelow(cell: CellImpl<*>, text: String) {
        comments.add(cell to commentPane(text))
    }

    override fun <T : JComponent> cell(component: T): Cell<T> = add(component)

    override fun label(text: String): Cell<JLabel> = add(JLabel(text))

    override fun text(text: String): Cell<JEditorPane> = add(htmlPane(text, comment = false))

    override fun comment(comment: String): Cell<JEditorPane> = add(commentPane(comment))

    override fun icon(icon: Icon): Cell<JLabel> = add(JLabel(icon))

    override fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> =
        add(ActionLink(text) { action(it) })

    override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        add(JButton(text).apply { addActionListener { actionListener(it) } })

    override fun checkBox(text: String): Cell<JBCheckBox> = add(JBCheckBox(text))

    override fun textField(): Cell<JBTextField> = add(JBTextField().apply { columns = 20 })

    override fun passwordField(): Cell<JBPasswordField> = add(JBPasswordField().apply { columns = 20 })

    override fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> {
        val combo = ComboBox<T>()
        for (item in items) combo.addItem(item)
        if (renderer != null) {
            @Suppress("UNCHECKED_CAST")
            combo.renderer = renderer as ListCellRenderer<in T>
        }
        return add(combo)
    }

    override fun panel(init: Panel.() -> Unit): Panel {
        val nested = PanelImpl(context, JPanel())
        val cell = add(nested.container)
        nested.asCell = cell
        nested.init()
        nested.build()
        return nested
    }

    override fun resizableRow(): Row {
        resizable = true
        return this
    }

    override fun enabled(isEnabled: Boolean): Row {
        rowLabel?.isEnabled = isEnabled
        // For a nested panel, this disables only its container, not the components inside it,
        // whereas the platform's row disables the cells of nested panels too.
        cells.forEach { it.component.isEnabled = isEnabled }
        return this
    }

    override fun visible(isVisible: Boolean): Row {
        rowPanel.isVisible = isVisible
        rowLabel?.isVisible = isVisible
        return this
    }

    /** Lays out the cells left to right in [rowPanel]. */
    fun build() {
        rowPanel.removeAll()
        val anyGrows = cells.any { it.resizable || it.alignX != AlignX.LEFT }
        cells.forEachIndexed { index, cell ->
            val last = index == cells.size - 1
            val c = GridBagConstraints()
            c.gridx = index
            c.gridy = 0
            val gaps = cell.customGaps
            c.insets = if (gaps != null) {
                Insets(JBUIScale.scale(gaps.top), JBUIScale.scale(gaps.left), JBUIScale.scale(gaps.bottom), JBUIScale.scale(gaps.right))
            } else {
                Insets(
                    JBUIScale.scale(DEFAULT_CELL_GAPS.top), 0, JBUIScale.scale(DEFAULT_CELL_GAPS.bottom),
                    if (last) 0 else JBUIScale.scale(CELL_HORIZONTAL_GAP),
                )
            }
            c.weightx = if (cell.resizable || cell.alignX != AlignX.LEFT) 1.0 else 0.0
            c.weighty = if (cell.alignY == AlignY.FILL) 1.0 else 0.0
            val fillX = cell.alignX == AlignX.FILL
            val fillY = cell.alignY == AlignY.FILL
            c.fill = when {
                fillX && fillY -> GridBagConstraints.BOTH
                fillX -> GridBagConstraints.HORIZONTAL
                fillY -> GridBagConstraints.VERTICAL
                else -> GridBagConstraints.NONE
            }
            c.anchor = anchor(cell.alignX, cell.alignY)
            val comment = comments.firstOrNull { it.first === cell }?.second
            if (comment != null) {
                val box = JPanel(GridBagLayout()).apply { isOpaque = false }
                val inner = GridBagConstraints().apply {
                    gridx = 0; gridy = 0; weightx = 1.0; anchor = GridBagConstraints.WEST
                    fill = if (fillX) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
                }
                box.add(cell.component, inner)
                inner.gridy = 1
                inner.insets = Insets(JBUIScale.scale(2), 0, 0, 0)
                box.add(comment, inner)
                rowPanel.add(box, c)
            } else {
                rowPanel.add(cell.component, c)
            }
        }
        if (!anyGrows) {
            val c = GridBagConstraints()
            c.gridx = cells.size
            c.gridy = 0
            c.weightx = 1.0
            c.fill = GridBagConstraints.HORIZONTAL
            rowPanel.add(Box.createHorizontalGlue(), c)
        }
    }

    private fun anchor(x: AlignX, y: AlignY): Int = when (y) {
        AlignY.TOP -> when (x) {
            AlignX.CENTER -> GridBagConstraints.NORTH
            AlignX.RIGHT -> GridBagConstraints.NORTHEAST
            else -> GridBagConstraints.NORTHWEST
        }
        AlignY.BOTTOM -> when (x) {
            AlignX.CENTER -> GridBagConstraints.SOUTH
            AlignX.RIGHT -> GridBagConstraints.SOUTHEAST
            else -> GridBagConstraints.SOUTHWEST
        }
        else -> when (x) {
            AlignX.CENTER -> GridBagConstraints.CENTER
            AlignX.RIGHT -> GridBagConstraints.EAST
            else -> GridBagConstraints.WEST
        }
    }
}

internal class PanelImpl(private val context: DslContext, val container: JPanel) : Panel {
    private val rows = mutableListOf<RowImpl>()

    /** Set when this panel is nested in a row: alignment and gaps then apply to that cell. */
    var asCell: CellImpl<*>? = null

    init {
        container.isOpaque = false
    }

    override fun row(label: String?, init: Row.() -> Unit): Row =
        addRow(if (label != null) JLabel(label) else null, init)

    override fun row(label: JLabel?, init: Row.() -> Unit): Row = addRow(label, init)

    private fun addRow(label: JLabel?, init: Row.() -> Unit): Row {
        val row = RowImpl(context, label)
        rows.add(row)
        row.init()
        label?.let { l -> row.cells.firstOrNull()?.let { l.labelFor = it.component } }
        return row
    }

    override fun panel(init: Panel.() -> Unit): Panel {
        var nested: Panel? = null
        row {
            nested = panel(init).align(AlignX.FILL)
        }
        return nested!!
    }

    override fun indent(init: Panel.() -> Unit): Row = row {
        panel(init).align(AlignX.FILL).customize(UnscaledGaps(0, INDENT, 0, 0))
    }

    override fun align(align: Align): Panel {
        asCell?.align(align)
        return this
    }

    override fun resizableColumn(): Panel {
        asCell?.resizableColumn()
        return this
    }

    override fun customize(customGaps: UnscaledGaps): Panel {
        asCell?.customize(customGaps)
        return this
    }

    override fun enabled(isEnabled: Boolean): Panel {
        setEnabledRecursively(container, isEnabled)
        return this
    }

    private fun setEnabledRecursively(c: Component, enabled: Boolean) {
        c.isEnabled = enabled
        if (c is java.awt.Container) c.components.forEach { setEnabledRecursively(it, enabled) }
    }

    override fun visible(isVisible: Boolean): Panel {
        container.isVisible = isVisible
        return this
    }

    /** Lays out the rows top to bottom: an optional label column, then each row's cells. */
    fun build() {
        container.removeAll()
        container.layout = DslGridBagLayout()
        val hasLabels = rows.any { it.rowLabel != null }
        rows.forEachIndexed { index, row ->
            row.build()
            val labelConstraints = GridBagConstraints().apply {
                gridx = 0
                gridy = index
                anchor = GridBagConstraints.WEST
                insets = Insets(JBUIScale.scale(DEFAULT_CELL_GAPS.top), 0, JBUIScale.scale(DEFAULT_CELL_GAPS.bottom), JBUIScale.scale(LABEL_GAP))
            }
            if (row.rowLabel != null) container.add(row.rowLabel, labelConstraints)
            val c = GridBagConstraints()
            c.gridy = index
            if (row.rowLabel != null || !hasLabels) {
                c.gridx = if (hasLabels) 1 else 0
                c.gridwidth = 1
            } else {
                c.gridx = 0
                c.gridwidth = 2
            }
            c.weightx = 1.0
            c.anchor = GridBagConstraints.NORTHWEST
            if (row.resizable) {
                c.weighty = 1.0
                c.fill = GridBagConstraints.BOTH
            } else {
                c.fill = GridBagConstraints.HORIZONTAL
            }
            container.add(row.rowPanel, c)
        }
        if (rows.none { it.resizable }) {
            val c = GridBagConstraints()
            c.gridx = 0
            c.gridy = rows.size
            c.weighty = 1.0
            c.fill = GridBagConstraints.VERTICAL
            container.add(Box.createVerticalGlue(), c)
        }
        container.revalidate()
    }
}

/**
 * Where a panel is as wide as it asks but less high, its cells keep their preferred heights, as in the platform's layout (what
 * does not fit is cut); a plain GridBagLayout would give every cell its minimum size then, a one-row list for instance.
 */
private class DslGridBagLayout : GridBagLayout() {
    private var arranging = false

    override fun layoutContainer(parent: Container) {
        arranging = true
        try {
            super.layoutContainer(parent)
        } finally {
            arranging = false
        }
    }

    override fun getLayoutInfo(parent: Container, sizeflag: Int): GridBagLayoutInfo =
        super.getLayoutInfo(parent, if (arranging && sizeflag == MINSIZE && parent.width >= preferredLayoutSize(parent).width) PREFERREDSIZE else sizeflag)
}

/**
 * HTML text whose preferred width is capped, so that long text wraps instead of widening the panel. Heights are those of
 * the text wrapped at the width given (not at the width of the last layout), and the minimum keeps the text readable.
 */
private class DslHtmlPane(private val maxWidth: Int) : JEditorPane() {
    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val max = JBUIScale.scale(maxWidth)
        return sizeAt(minOf(naturalWidth(), max))
    }

    override fun getMinimumSize(): Dimension {
        if (isMinimumSizeSet) return super.getMinimumSize()
        return sizeAt(minOf(naturalWidth(), JBUIScale.scale(MIN_WIDTH)))
    }

    /** The width of the text unwrapped, plus a pixel: painting lays the text out a pixel narrower than this measure. */
    private fun naturalWidth(): Int {
        val view = getUI().getRootView(this)
        view.setSize(Int.MAX_VALUE.toFloat(), Int.MAX_VALUE.toFloat())
        val ins = insets
        return kotlin.math.ceil(view.getPreferredSpan(javax.swing.text.View.X_AXIS)).toInt() + 1 + ins.left + ins.right
    }

    private fun sizeAt(width: Int): Dimension {
        val view = getUI().getRootView(this)
        val ins = insets
        view.setSize((width - ins.left - ins.right).toFloat().coerceAtLeast(1f), Int.MAX_VALUE.toFloat())
        val height = kotlin.math.ceil(view.getPreferredSpan(javax.swing.text.View.Y_AXIS)).toInt() + ins.top + ins.bottom
        if (this.width > 0) view.setSize((this.width - ins.left - ins.right).toFloat(), this.height.toFloat())
        return Dimension(width, height)
    }

    companion object {
        const val MIN_WIDTH = 300
    }
}

private fun htmlPane(text: String, comment: Boolean): JEditorPane {
    val pane = DslHtmlPane(if (comment) 560 else 600)
    pane.editorKit = HTMLEditorKit()
    pane.isEditable = false
    pane.isOpaque = false
    pane.border = null
    pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    val base = UIUtil.getLabelFont()
    pane.font = if (comment) base.deriveFont(base.size2D - 1f) else base
    pane.foreground = if (comment) UIUtil.getInactiveTextColor() else UIUtil.getLabelForeground()
    pane.text = if (text.trimStart().startsWith("<html", ignoreCase = true)) text else "<html><body>$text</body></html>"
    pane.addHyperlinkListener { e ->
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            val url = e.url?.toString() ?: e.description
            if (!url.isNullOrBlank()) BrowserUtil.browse(url)
        }
    }
    return pane
}

private fun commentPane(text: String): JEditorPane = htmlPane(text, comment = true)
