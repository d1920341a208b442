/*
 * Shows a two-pane dialog where a provider list on the left drives a model list on the right.
 * Selecting a provider row calls refreshModelsForProvider, which loads models on a pooled thread
 * and then, back on the EDT, merges in cached unsaved checkbox choices, fills the models table and
 * picks which card to show. Checkbox changes are collected as pending save commands keyed by
 * provider and model id and run only on OK. Deleting a model or provider, and editing API keys,
 * take effect at once. A model-change listener from BYOKModelService refreshes provider counts and
 * the visible provider's models.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKSaveModelResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKService
import com.github.cyvotia.ui.component.BottomPanelActionButtonLook
import com.github.cyvotia.ui.component.actionButtonWithText
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.BooleanTableCellEditor
import com.intellij.ui.BooleanTableCellRenderer
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.table.DefaultTableCellRenderer
import org.jetbrains.concurrency.CancellablePromise

/**
 * Dialog owning both tables and the state shared between them; the models table model gets the
 * dialog itself as its constructor argument.
 */
class BYOKManageModelsDialog(
    private val project: Project
) : DialogWrapper(project, true) {

    /**
     * Each state's name also serves as the card key in the models CardLayout, so renaming a
     * constant must keep both in step.
     */
    private enum class ModelPanelState {
        LOADING, ERROR, TABLE, EMPTY
    }

    private val byokService = BYOKService.getInstance()
    /**
     * Source of the already registered BYOK models consulted by addPendingCommand, and of the
     * change events that trigger refreshes.
     */
    private val modelService = BYOKModelService()

    private val providerTableModel = BYOKProviderTableModel()
    private val providerTable = JBTable(providerTableModel)
    private val modelsTableModel = BYOKTableModel(this)
    private val modelsTable = JBTable(modelsTableModel)
    /**
     * Holds the card panel once createCenterPanel has run; while null, updateModelsDisplay does
     * nothing.
     */
    private var modelsPanel: JPanel? = null
    private lateinit var modelsScrollPane: JBScrollPane
    private lateinit var emptyStatePanel: JPanel
    private lateinit var errorStatePanel: JPanel
    private lateinit var loadingStatePanel: JPanel

    // State
    private var modelPanelState: ModelPanelState = ModelPanelState.EMPTY
    /**
     * Null until a provider row is selected; background loads compare against it to drop results
     * for a provider no longer shown.
     */
    private var currentProvider: String? = null

    /**
     * One save command per model, keyed "provider_modelId"; a later change to the same model
     * overwrites the earlier one, and nothing runs until OK.
     */
    private val pendingCommands = mutableMapOf<String, () -> CancellablePromise<BYOKSaveModelResponse>>()
    private var onCloseCallback: (() -> Unit)? = null
    private val autoRegisterModels = mutableMapOf<String, Boolean>()
    /**
     * Last list shown per provider, including unsaved checkbox states, used to keep those states
     * when the list reloads.
     */
    private val byokModels = mutableMapOf<String, List<BYOKModel>>()

    /**
     * Field initializers have already created the tables, so they are configured first; init()
     * then builds the panels through createCenterPanel, which assigns modelsPanel.
     */
    init {
        title = "Manage Models"
        setupModelsTable()
        setupProviderTable()
        init()

        modelService.addModelChangeListener {
            // Work is moved onto the EDT before Swing models are touched, since the listener's
            // calling thread is not fixed here.
            SwingUtilities.invokeLater {
                providerTableModel.refreshCounts()
                currentProvider?.let { provider ->
                    refreshModelsForProvider(provider)
                }
            }
        }

        // Select the first provider in the list, or show the empty state when there is none.
        SwingUtilities.invokeLater {
            // Selecting row 0 fires the selection listener, which sets currentProvider and starts
            // the load; the call is deferred so it runs after construction has finished.
            if (providerTableModel.rowCount > 0) {
                providerTable.setRowSelectionInterval(0, 0)
            } else {
                updateModelsDisplay()
            }
        }
    }

    override fun createCenterPanel(): JComponent {
        // Horizontal split with the provider list taking a quarter of the width at first.
        val rootPanel = OnePixelSplitter(false, 0.25f)
        rootPanel.preferredSize = Dimension(JBUIScale.scale(800), JBUIScale.scale(490))
        rootPanel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 1, 0, JBUI.CurrentTheme.StatusBar.BORDER_COLOR),
            BorderFactory.createEmptyBorder(0, 0, 0, 0)
        )

        // Keeps the divider between 0.25 and 0.5: dragging to 0.7 sets it back to 0.5, which fires
        // this listener again with an in-range value, so it does not loop.
        rootPanel.addPropertyChangeListener("proportion") { evt ->
            val newProportion = evt.newValue as? Float
            if (newProportion != null) {
                if (newProportion < 0.25f) {
                    rootPanel.proportion = 0.25f
                } else if (newProportion > 0.5f) {
                    rootPanel.proportion = 0.5f
                }
            }
        }

        val leftPanel = createProviderPanel()
        rootPanel.firstComponent = leftPanel

        val rightPanel = createModelsPanel()
        rootPanel.secondComponent = rightPanel

        return rootPanel
    }

    /**
     * With no content-pane border, the splitter's top and bottom lines reach the dialog edges.
     */
    override fun createContentPaneBorder(): javax.swing.border.Border? = null

    override fun createSouthPanel(): JComponent? {
        val southPanel = super.createSouthPanel()
        southPanel?.border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        return southPanel
    }

    /**
     * Pending commands are not run on cancel; only the close callback fires before the dialog
     * closes.
     */
    override fun doCancelAction() {

        onCloseCallback?.invoke()

        super.doCancelAction()
    }

    override fun doOKAction() {
        // invoke() only starts each save and returns a promise that is not awaited, so the catch
        // sees only exceptions thrown while starting a command. On the first such exception the
        // dialog stays open and the map is kept, so commands that ran before it run again on the
        // next OK.
        pendingCommands.values.forEach { command ->
            try {
                command.invoke()
            } catch (ex: Exception) {
                Messages.showErrorDialog(
                    project,
                    "Failed to save models: ${ex.message}",
                    "Save Model Execution Error"
                )
                return
            }
        }

        pendingCommands.clear()

        onCloseCallback?.invoke()

        super.doOKAction()
    }

    /**
     * Deletes at once rather than through a pending command, and drops any pending save for the
     * model so OK does not write it back; the table is not reloaded here.
     */
    fun deleteModel(model: BYOKModel) {
        val result = Messages.showYesNoDialog(
            project,
            "Are you sure you want to delete the model '${model.modelId}'?",
            "Delete Model",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            try {
                BYOKService.getInstance().deleteModel(model.providerName, model.modelId)
                removePendingCommand(model.providerName, model.modelId)
            } catch (ex: Exception) {
                Messages.showErrorDialog(
                    project,
                    "Failed to delete model: ${ex.message}",
                    "Deletion Error"
                )
            }
        }
    }

    /**
     * Removes the API key at once, then every pending command whose key has this provider's
     * prefix, and clears the models pane only when it shows this provider.
     */
    fun deleteProvider(providerName: String) {
        val result = Messages.showYesNoDialog(
            project,
            "Are you sure you want to delete the provider '$providerName'? This will remove the api key and all models for this provider.",
            "Delete Provider",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            try {
                BYOKService.getInstance().deleteApiKey(providerName)

                val keysToRemove = pendingCommands.keys.filter { it.startsWith(providerKeyPrefix(providerName)) }
                keysToRemove.forEach { pendingCommands.remove(it) }

                if (currentProvider == providerName) {
                    modelsTableModel.setModels(emptyList())
                    updateModelsDisplay()
                }

                // Updates the settings icon of the provider row to match the removed key.
                providerTableModel.refreshSettingsIcon(providerName)
            } catch (ex: Exception) {
                Messages.showErrorDialog(
                    project,
                    "Failed to delete provider, please try again.",
                    "Deletion Error"
                )
            }
        }
    }

    fun setOnCloseCallback(callback: () -> Unit) {
        this.onCloseCallback = callback
    }

    /**
     * Records what OK should save for a model after its checkbox changes.
     */
    fun addPendingCommand(providerName: String, model: BYOKModel) {
        val key = "${providerName}_${model.modelId}"

        // A model that is neither custom nor registered, and that BYOKModelService does not
        // already list, has nothing to save; so checking a catalog model and unchecking it before
        // OK first stores a command with isRegistered true, then removes it here.
        if (!model.isCustomModel && !model.isRegistered &&
            modelService.getBYOKModels().none { it.providerName == providerName && it.modelId == model.modelId }
        ) {
            pendingCommands.remove(key)
            return
        }

        // The lambda captures this model value; the save itself happens only when doOKAction
        // invokes it.
        val command = {
            BYOKService.getInstance().saveModel(
                model.providerName,
                model.modelId,
                model.isRegistered,
                model.isCustomModel,
                model.deploymentUrl,
                null,
                model.modelCapabilities
            )
        }

        pendingCommands[key] = command
    }

    /**
     * Remove a pending command for a specific model
     */
    fun removePendingCommand(providerName: String, modelId: String) {
        // Same key format as addPendingCommand, so the two must change together.
        val key = "${providerName}_${modelId}"
        pendingCommands.remove(key)
    }

    /**
     * Pending-command keys of a provider start with this prefix; see addPendingCommand.
     */
    private fun providerKeyPrefix(providerName: String): String = "${providerName}_"

    /**
     * Mirrors a checkbox change in the cached model list of the provider, so refreshing the table
     * before OK keeps the user's unsaved choices.
     */
    fun updateBYOKModels(providerName: String, modelId: String, isRegistered: Boolean) {
        // A provider whose models were never loaded has no cache entry, and the call does nothing.
        val models = byokModels[providerName] ?: return
        byokModels[providerName] = models.map {
            if (it.modelId == modelId) it.copy(isRegistered = isRegistered) else it
        }
    }

    private fun setupProviderTable() {
        providerTableModel.setProviders(BYOKProvider.getSupportedProviders())
        providerTable.apply {
            // No header row; columns are told apart by index: 0 name, 1 settings icon, 2 delete
            // icon.
            tableHeader = null
            setShowGrid(false)
            rowHeight = JBUIScale.scale(28)
            selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
            intercellSpacing = Dimension(0, 0)
            // The two icon columns keep a fixed narrow width.
            listOf(1, 2).forEach { index ->
                columnModel.getColumn(index).apply {
                    val width = JBUIScale.scale(28)
                    minWidth = width
                    maxWidth = width
                    preferredWidth = width
                }
            }
            columnModel.getColumn(0).cellRenderer = DefaultTableCellRenderer().apply {
                border = JBUI.Borders.emptyLeft(8)
            }
            // Passes an empty string as the value so no text is drawn; a cell value that is not an
            // Icon leaves the cell blank, and focus is forced off to hide the focus border.
            val iconRenderer = object : DefaultTableCellRenderer() {
                override fun getTableCellRendererComponent(
                    table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
                ): Component {
                    val component = super.getTableCellRendererComponent(table, "", isSelected, false, row, column)
                    icon = value as? Icon
                    horizontalAlignment = SwingConstants.CENTER
                    return component
                }
            }
            columnModel.getColumn(1).cellRenderer = iconRenderer
            columnModel.getColumn(2).cellRenderer = iconRenderer
        }

        // Ignores intermediate selection events and cleared selections; reselecting the current
        // provider does not reload.
        providerTable.selectionModel.addListSelectionListener { event ->
            if (event.valueIsAdjusting) return@addListSelectionListener
            val row = providerTable.selectedRow
            if (row < 0) return@addListSelectionListener
            val providerName = providerTableModel.getProviderAt(row).name
            if (providerName != currentProvider) {
                currentProvider = providerName
                refreshModelsForProvider(providerName)
            }
        }
        providerTable.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                // rowAtPoint gives -1 below the last row; the table model receives that value as
                // well.
                providerTableModel.setHoveredRow(providerTable.rowAtPoint(e.point))
            }
        })
        providerTable.addMouseListener(object : MouseAdapter() {
            override fun mouseExited(e: MouseEvent) = providerTableModel.clearHover()

            override fun mouseClicked(e: MouseEvent) {
                val row = providerTable.rowAtPoint(e.point)
                val column = providerTable.columnAtPoint(e.point)
                // Only cells that currently hold an Icon react, so hidden icons cannot be clicked.
                if (row < 0 || providerTableModel.getValueAt(row, column) !is Icon) return
                val providerName = providerTableModel.getProviderAt(row).name
                when (column) {
                    // The provider's icon and models are refreshed only when the API key dialog is
                    // closed with OK.
                    1 -> if (BYOKManageApiKeyDialog(project, providerName).showAndGet()) {
                        providerTableModel.refreshSettingsIcon(providerName)
                        refreshModelsForProvider(providerName)
                    }
                    2 -> deleteProvider(providerName)
                }
            }
        })
    }

    private fun setupModelsTable() {
        modelsTable.apply {
            tableHeader = null
            setShowGrid(false)
            // No header row; column 0 holds the checkbox and column 1 an optional delete icon.
            rowHeight = JBUIScale.scale(26)
            intercellSpacing = Dimension(0, 0)
            columnModel.getColumn(1).apply {
                val width = JBUIScale.scale(28)
                minWidth = width
                maxWidth = width
                preferredWidth = width
            }
            // The checkbox carries the model id, or "Select All" on row 0.
            columnModel.getColumn(0).cellRenderer = object : BooleanTableCellRenderer() {
                override fun getTableCellRendererComponent(
                    table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
                ): Component {
                    // The cell value sets the checked state; focus is forced off so no focus
                    // border is painted.
                    val component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column)
                    (component as? JCheckBox)?.apply {
                        text = if (row == 0) "Select All" else modelsTableModel.getModelAt(row).modelId
                        horizontalAlignment = SwingConstants.LEADING
                    }
                    return component
                }
            }
            // The Boolean editor lets clicks toggle the checkbox; JTable passes the edited value
            // to the table model's setValueAt.
            columnModel.getColumn(0).cellEditor = BooleanTableCellEditor()
            columnModel.getColumn(1).cellRenderer = object : DefaultTableCellRenderer() {
                override fun getTableCellRendererComponent(
                    table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
                ): Component {
                    val component = super.getTableCellRendererComponent(table, "", isSelected, false, row, column)
                    icon = value as? Icon
                    horizontalAlignment = SwingConstants.CENTER
                    return component
                }
            }
        }
        modelsTable.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Row 0 is the Select All row, so the check below excludes it from deletion.
                val row = modelsTable.rowAtPoint(e.point)
                val column = modelsTable.columnAtPoint(e.point)
                // Only custom models show the delete icon, so only they can be deleted.
                if (row > 0 && column == 1 && modelsTableModel.getValueAt(row, column) is Icon) {
                    deleteModel(modelsTableModel.getModelAt(row))
                }
            }
        })
    }

    private fun createProviderPanel(): JComponent {
        return JPanel(BorderLayout()).apply {
            add(
                JLabel("Providers").apply {
                    border = JBUI.Borders.empty(8)
                    foreground = UIManager.getColor("Label.infoForeground")
                },
                BorderLayout.NORTH,
            )
            add(
                JBScrollPane(providerTable).apply {
                    border = JBUI.Borders.empty()
                    // No horizontal scrollbar, so a narrow split cuts off long provider names
                    // instead of scrolling.
                    horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                },
                BorderLayout.CENTER,
            )
        }
    }

    /**
     * Builds the header and one card per ModelPanelState, then keeps the card panel itself, not
     * the outer panel, in modelsPanel so updateModelsDisplay can switch cards.
     */
    private fun createModelsPanel(): JComponent {
        modelsScrollPane = JBScrollPane(modelsTable).apply { border = JBUI.Borders.empty() }
        emptyStatePanel = centeredMessagePanel("No models available for this provider.")
        loadingStatePanel = centeredMessagePanel("Loading models...")
        errorStatePanel = JPanel(GridBagLayout()).apply {
            val content = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(JLabel("Could not load the models. Check the provider's API key.").apply { alignmentX = Component.CENTER_ALIGNMENT })
                add(Box.createVerticalStrut(JBUIScale.scale(8)))
                // Lets the user fix the key for the provider whose models failed to load, and
                // retries the load after the API key dialog closes with OK.
                add(javax.swing.JButton("Manage API Key...").apply {
                    alignmentX = Component.CENTER_ALIGNMENT
                    addActionListener {
                        val provider = currentProvider ?: return@addActionListener
                        if (BYOKManageApiKeyDialog(project, provider).showAndGet()) {
                            providerTableModel.refreshSettingsIcon(provider)
                            refreshModelsForProvider(provider)
                        }
                    }
                })
            }
            add(content, GridBagConstraints())
        }

        val cards = JPanel(CardLayout()).apply {
            add(loadingStatePanel, ModelPanelState.LOADING.name)
            add(errorStatePanel, ModelPanelState.ERROR.name)
            add(modelsScrollPane, ModelPanelState.TABLE.name)
            add(emptyStatePanel, ModelPanelState.EMPTY.name)
        }

        val addModelButton = javax.swing.JButton("Add Model...").apply {
            addActionListener {
                val provider = currentProvider ?: return@addActionListener
                // A model added through the dialog appears only after this reload.
                if (BYOKAddModelDialog(project, provider).showAndGet()) {
                    refreshModelsForProvider(provider)
                }
            }
        }
        val header = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(4, 8)
            add(JLabel("Models").apply { foreground = UIManager.getColor("Label.infoForeground") }, BorderLayout.WEST)
            add(addModelButton, BorderLayout.EAST)
        }

        return JPanel(BorderLayout()).apply {
            add(header, BorderLayout.NORTH)
            add(cards, BorderLayout.CENTER)
        }.also { modelsPanel = cards }
    }

    /**
     * A GridBagLayout with default constraints centers its single label both ways.
     */
    private fun centeredMessagePanel(message: String): JPanel =
        JPanel(GridBagLayout()).apply {
            add(JLabel(message).apply { foreground = UIManager.getColor("Label.infoForeground") }, GridBagConstraints())
        }

    /**
     * Loads the provider's models off the EDT (the agent may take up to 30 s) and shows them,
     * keeping the choices not yet saved with OK.
     */
    private fun refreshModelsForProvider(providerName: String) {
        // The loading card shows before the background call starts, so a slow agent never leaves
        // the previous provider's models on screen.
        modelPanelState = ModelPanelState.LOADING
        updateModelsDisplay()
        com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread {
            // runCatching turns any exception from the service into a failure, which leads to the
            // error card instead of reaching the pooled thread.
            val result = runCatching { byokService.getModelsForProvider(providerName) }
            SwingUtilities.invokeLater {
                // A later selection may have replaced this provider while the models loaded.
                if (currentProvider != providerName) return@invokeLater
                result.onSuccess { models ->
                    val unsaved = byokModels[providerName].orEmpty()
                        .filter { pendingCommands.containsKey(providerKeyPrefix(providerName) + it.modelId) }
                        .associateBy { it.modelId }
                    val shown = models.map { model -> unsaved[model.modelId]?.let { model.copy(isRegistered = it.isRegistered) } ?: model }
                    // The merged list becomes the new cache, so later reloads merge against it.
                    byokModels[providerName] = shown
                    modelsTableModel.setModels(shown)
                    // An empty result shows the empty card rather than an empty table.
                    modelPanelState = if (shown.isEmpty()) ModelPanelState.EMPTY else ModelPanelState.TABLE
                }.onFailure {
                    // Clearing the table keeps rows of an earlier provider from staying behind the
                    // error card.
                    modelsTableModel.setModels(emptyList())
                    modelPanelState = ModelPanelState.ERROR
                }
                updateModelsDisplay()
            }
        }
    }

    /**
     * Shows the card of the current state; a table without rows shows the empty state.
     */
    private fun updateModelsDisplay() {
        // Before createCenterPanel runs there are no cards to switch; with no provider selected
        // the empty card wins, and a TABLE state with zero rows is also shown as empty.
        val cards = modelsPanel ?: return
        val state = when {
            currentProvider == null -> ModelPanelState.EMPTY
            modelPanelState == ModelPanelState.TABLE && modelsTableModel.rowCount == 0 -> ModelPanelState.EMPTY
            else -> modelPanelState
        }
        (cards.layout as CardLayout).show(cards, state.name)
        // Revalidate and repaint lay out and draw the newly shown card right away.
        cards.revalidate()
        cards.repaint()
    }
}
