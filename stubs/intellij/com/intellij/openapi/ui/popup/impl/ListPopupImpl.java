// Stand-in for the IntelliJ Platform: a popup listing the values of a ListPopupStep, opening nested steps beside it, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup.impl;

import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ListPopupImpl extends PopupImpl implements ListPopup {
  private final ListPopupStep myStep;
  private final JList<Object> myList;
  private boolean myChosen;

  // The stub's list has no speed search, which IntelliJ's list popup offers over its items.
  public ListPopupImpl(ListPopupStep<?> step) {
    this(step, createList(step));
  }

  private ListPopupImpl(ListPopupStep<?> step, JList<Object> list) {
    super(wrap(list), list);
    myStep = step;
    myList = list;
    myTitle = step.getTitle();
    myFocusable = true;
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        int index = myList.locationToIndex(e.getPoint());
        if (index >= 0 && myList.getCellBounds(index, index).contains(e.getPoint())) handleSelect(index);
      }
    });
    myList.registerKeyboardAction(e -> handleSelect(myList.getSelectedIndex()), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                                  JComponent.WHEN_FOCUSED);
    myList.registerKeyboardAction(e -> handleSelect(myList.getSelectedIndex()), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                                  JComponent.WHEN_FOCUSED);
  }

  private static JComponent wrap(JList<Object> list) {
    JScrollPane scrollPane = new JScrollPane(list);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    return scrollPane;
  }

  private static JList<Object> createList(ListPopupStep step) {
    DefaultListModel<Object> model = new DefaultListModel<>();
    for (Object value : step.getValues()) model.addElement(value);
    JList<Object> list = new JList<>(model);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setVisibleRowCount(Math.min(Math.max(model.size(), 1), 20));
    DefaultListCellRenderer itemRenderer = new DefaultListCellRenderer();
    list.setCellRenderer((l, value, index, selected, focused) -> {
      JLabel label = (JLabel)itemRenderer.getListCellRendererComponent(l, step.getTextFor(value), index, selected, focused);
      label.setIcon(step.getIconFor(value));
      label.setEnabled(step.isSelectable(value));
      label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 10));
      label.setText(step.getTextFor(value) + (step.hasSubstep(value) ? "  \u25B8" : ""));
      ListSeparator separator = step.getSeparatorAbove(value);
      if (separator == null || index == 0) return label;
      JPanel panel = new JPanel(new BorderLayout());
      panel.setOpaque(false);
      if (separator.getText() != null && !separator.getText().isEmpty()) {
        JLabel caption = new JLabel(separator.getText());
        caption.setEnabled(false);
        caption.setBorder(BorderFactory.createEmptyBorder(2, 6, 0, 0));
        panel.add(caption, BorderLayout.NORTH);
      }
      else {
        panel.add(new JSeparator(), BorderLayout.NORTH);
      }
      panel.add(label, BorderLayout.CENTER);
      return panel;
    });
    int defaultIndex = step.getDefaultOptionIndex();
    for (int i = Math.max(defaultIndex, 0); i < model.size(); i++) {
      if (step.isSelectable(model.get(i))) {
        list.setSelectedIndex(i);
        break;
      }
    }
    return list;
  }

  @Override
  public ListPopupStep<?> getListStep() {
    return myStep;
  }

  public JList<Object> getList() {
    return myList;
  }

  @Override
  public void handleSelect(int index) {
    if (index < 0 || index >= myList.getModel().getSize() || isDisposed()) return;
    Object value = myList.getModel().getElementAt(index);
    if (!myStep.isSelectable(value)) return;
    PopupStep<?> next = myStep.onChosen(value, true);
    if (next instanceof ListPopupStep<?> nested) {
      ListPopupImpl child = new ListPopupImpl(nested);
      Rectangle cell = myList.getCellBounds(index, index);
      Point point = new Point(cell.x + cell.width, cell.y);
      try {
        javax.swing.SwingUtilities.convertPointToScreen(point, myList);
      }
      catch (RuntimeException ignored) {
      }
      // Here the parent stays open while the child shows, and a final choice in the child closes
      // only the child; in IntelliJ, a final choice in a nested step also closes the parent
      // popups.
      child.showAt(point, myList);
      return;
    }
    myChosen = true;
    closeOk(null);
    Runnable finalRunnable = myStep.getFinalRunnable();
    if (finalRunnable != null) finalRunnable.run();
  }

  @Override
  public void cancel() {
    boolean notify = !myChosen && !isDisposed();
    super.cancel();
    if (notify) myStep.canceled();
  }

  @Override
  protected void showAt(Point screenPoint, Component owner) {
    super.showAt(screenPoint, owner);
  }
}
