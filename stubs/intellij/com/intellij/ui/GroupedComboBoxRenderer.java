// Stand-in for the IntelliJ Platform: GroupedComboBoxRenderer, a combo box renderer drawing a separator above grouped items, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.openapi.ui.popup.ListSeparator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import java.awt.BorderLayout;
import java.awt.Component;

public abstract class GroupedComboBoxRenderer<T> extends JPanel implements ListCellRenderer<T> {
    private final JLabel itemLabel = new JLabel();
    private final JSeparator separator = new JSeparator();

    public GroupedComboBoxRenderer() {
        super(new BorderLayout());
        add(separator, BorderLayout.NORTH);
        add(itemLabel, BorderLayout.CENTER);
        itemLabel.setOpaque(false);
    }

    public String getText(T item) {
        return String.valueOf(item);
    }

    public Icon getIcon(T item) {
        return null;
    }

    public ListSeparator separatorFor(T value) {
        return null;
    }

    /** The component that shows the item itself (below the optional separator). */
    protected JComponent getItemComponent() {
        return itemLabel;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        itemLabel.setText(value == null ? "" : getText(value));
        itemLabel.setIcon(value == null ? null : getIcon(value));
        // A group gets only a plain line here, and the separator's text is never drawn, unlike the
        // platform's renderer, which shows the group caption above the item.
        separator.setVisible(index >= 0 && value != null && separatorFor(value) != null);
        setOpaque(true);
        if (list != null) {
            setBackground(isSelected && index >= 0 ? list.getSelectionBackground() : list.getBackground());
            itemLabel.setForeground(isSelected && index >= 0 ? list.getSelectionForeground() : list.getForeground());
            setFont(list.getFont());
            itemLabel.setFont(list.getFont());
        }
        return this;
    }
}
