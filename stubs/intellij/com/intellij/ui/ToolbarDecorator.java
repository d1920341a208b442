// Stand-in for the IntelliJ Platform: ToolbarDecorator, a table in a scroll pane with an add/edit/remove toolbar above it, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.EditableModel;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

public class ToolbarDecorator {
    private final JTable table;
    private AnActionButtonRunnable addAction;
    private AnActionButtonRunnable editAction;
    private AnActionButtonRunnable removeAction;
    private AnActionButtonUpdater addUpdater;
    private AnActionButtonUpdater editUpdater;
    private AnActionButtonUpdater removeUpdater;
    private boolean addEnabled = true;
    private boolean removeEnabled = true;
    /**
     * This flag is only stored: the stub adds no move-up or move-down buttons, while IntelliJ's
     * decorator adds them for a table whose model is an EditableModel unless disableUpDownActions
     * is called.
     */
    private boolean upDownEnabled = true;
    private final List<AnAction> extraActions = new ArrayList<>();

    private ToolbarDecorator(JTable table) {
        this.table = table;
    }

    public static ToolbarDecorator createDecorator(JTable table) {
        return new ToolbarDecorator(table);
    }

    public ToolbarDecorator setAddAction(AnActionButtonRunnable action) { addAction = action; return this; }
    public ToolbarDecorator setEditAction(AnActionButtonRunnable action) { editAction = action; return this; }
    public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) { removeAction = action; return this; }
    public ToolbarDecorator setAddActionUpdater(AnActionButtonUpdater updater) { addUpdater = updater; return this; }
    public ToolbarDecorator setEditActionUpdater(AnActionButtonUpdater updater) { editUpdater = updater; return this; }
    public ToolbarDecorator setRemoveActionUpdater(AnActionButtonUpdater updater) { removeUpdater = updater; return this; }
    public ToolbarDecorator disableAddAction() { addEnabled = false; return this; }
    public ToolbarDecorator disableRemoveAction() { removeEnabled = false; return this; }
    public ToolbarDecorator disableUpDownActions() { upDownEnabled = false; return this; }
    public ToolbarDecorator addExtraAction(AnAction action) { extraActions.add(action); return this; }

    public JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, JBColor.border()));
        List<Runnable> refreshers = new ArrayList<>();
        AnActionButton handle = new AnActionButton(table);

        AnActionButtonRunnable add = addAction;
        if (add == null && table.getModel() instanceof EditableModel) {
            add = b -> {
                ((EditableModel) table.getModel()).addRow();
                int last = table.getRowCount() - 1;
                if (last >= 0) table.setRowSelectionInterval(last, last);
            };
        }
        AnActionButtonRunnable remove = removeAction;
        if (remove == null && table.getModel() instanceof EditableModel) {
            remove = b -> {
                int row = table.getSelectedRow();
                if (row >= 0) ((EditableModel) table.getModel()).removeRow(table.convertRowIndexToModel(row));
            };
        }
        if (addEnabled && add != null) {
            toolbar.add(button(AllIcons.General.Add, "Add", add, addUpdater, handle, refreshers, false));
        }
        if (removeEnabled && remove != null) {
            toolbar.add(button(AllIcons.General.Remove, "Remove", remove, removeUpdater, handle, refreshers, true));
        }
        if (editAction != null) {
            toolbar.add(button(AllIcons.Actions.Edit, "Edit", editAction, editUpdater, handle, refreshers, true));
        }
        for (AnAction action : extraActions) {
            ActionButton b = new ActionButton(action, action.getTemplatePresentation().clone(), "ToolbarDecoratorToolbar",
                    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
            toolbar.add(b);
            refreshers.add(b::update);
        }
        table.getSelectionModel().addListSelectionListener(e -> refreshers.forEach(Runnable::run));
        table.getModel().addTableModelListener(e -> refreshers.forEach(Runnable::run));
        refreshers.forEach(Runnable::run);

        panel.add(toolbar, BorderLayout.NORTH);
        JBScrollPane scroll = new JBScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        panel.add(scroll, BorderLayout.CENTER);
        panel.setBorder(IdeBorderFactory.createBorder());
        return panel;
    }

    private JComponent button(Icon icon, String tooltip, AnActionButtonRunnable run, AnActionButtonUpdater updater,
                              AnActionButton handle, List<Runnable> refreshers, boolean needsSelection) {
        JButton b = new JButton(icon);
        b.setToolTipText(tooltip);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setFocusable(false);
        b.setPreferredSize(new Dimension(24, 24));
        b.addActionListener(e -> {
            run.run(handle);
            refreshers.forEach(Runnable::run);
        });
        refreshers.add(() -> {
            // The updater gets null here in place of the AnActionEvent that IntelliJ passes when
            // it updates the button, so an updater that reads its event argument will fail in this
            // stub.
            boolean enabled = updater != null ? updater.isEnabled(null) : (!needsSelection || table.getSelectedRow() >= 0);
            b.setEnabled(enabled);
        });
        return b;
    }
}
