// Stand-in for the IntelliJ Platform: EditableModel, a table/list model whose rows a toolbar can add, remove and move, written from the plug-in's call sites.
package com.intellij.util.ui;

public interface EditableModel {
    void addRow();

    void removeRow(int index);

    void exchangeRows(int oldIndex, int newIndex);

    boolean canExchangeRows(int oldIndex, int newIndex);
}
