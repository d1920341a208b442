// Stand-in for the IntelliJ Platform: JBList, a JList built from a model or a collection with an empty-list text, written from the plug-in's call sites.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import java.awt.Graphics;
import java.util.Collection;

public class JBList<E> extends JList<E> {
    private final StatusText emptyText = new StatusText(this);

    public JBList() {
        super(new DefaultListModel<>());
    }

    public JBList(ListModel<E> model) {
        super(model);
    }

    public JBList(Collection<? extends E> items) {
        super(toModel(items));
    }

    private static <E> DefaultListModel<E> toModel(Collection<? extends E> items) {
        DefaultListModel<E> model = new DefaultListModel<>();
        for (E e : items) model.addElement(e);
        return model;
    }

    public static <T> DefaultListModel<T> createDefaultListModel(Collection<? extends T> items) {
        return toModel(items);
    }

    @SafeVarargs
    public static <T> DefaultListModel<T> createDefaultListModel(T... items) {
        return toModel(java.util.Arrays.asList(items));
    }

    public int getItemsCount() {
        return getModel().getSize();
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(String text) {
        emptyText.setText(text);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getModel().getSize() == 0) emptyText.paint(this, g);
    }
}
